/*
 * Binds the preload_fbns_token_binding_auth gatekeeper to the fbns_secure_auth_gk column by
 * supplying the names AbstractKillSwitchSync asks for. getInstance exposes one lazily built shared
 * instance.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SecureAuthGkSync extends AbstractKillSwitchSync {

  /**
   * volatile so the unlocked null check in getInstance sees a fully constructed instance.
   */
  private static volatile SecureAuthGkSync instance;

  /**
   * Built only when PooledInjectionContext.obtain yields a context; otherwise the current
   * instance, which may still be null, is returned. The context is released in finally even if
   * construction throws.
   */
  public static final SecureAuthGkSync getInstance(InjectionContext applicationContext, Object unused) {
    if (instance == null) {
      synchronized (SecureAuthGkSync.class) {
        PooledInjectionContext context =
            PooledInjectionContext.obtain(instance, applicationContext);
        if (context != null) {
          try {
              applicationContext = applicationContext.getScopedInjector();
            instance = new SecureAuthGkSync(ContextProviders.getApplicationContext(applicationContext));
          } finally {
            context.release();
          }
        }
      }
    }
    return instance;
  }

  public SecureAuthGkSync(Context appContext) {
    super(appContext);
  }

  @Override
  public String getName() {
    return "FbnsServiceSecureAuthGKSync";
  }

  @Override
  protected String getFailureTag() {
    return "FBSERVICES_FBNS_SECURE_AUTH_GK_UPDATE_FAILED";
  }

  @Override
  protected String getFlagName() {
    return "preload_fbns_token_binding_auth";
  }

  @Override
  protected String getColumnName() {
    // The column name is a literal here, not a ConfigurationContract key as in the privileged API
    // and support stack syncs.
    return "fbns_secure_auth_gk";
  }
}
