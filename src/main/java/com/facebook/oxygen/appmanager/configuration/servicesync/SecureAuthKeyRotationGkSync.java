/*
 * Binds the preload_fbns_auth_key_rotation gatekeeper to the fbns_secure_auth_key_rotation_gk
 * column through the AbstractKillSwitchSync name hooks. getInstance lazily creates and then reuses
 * one shared instance.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SecureAuthKeyRotationGkSync extends AbstractKillSwitchSync {

  /**
   * volatile so a thread skipping the lock in getInstance still sees a fully built instance.
   */
  private static volatile SecureAuthKeyRotationGkSync instance;

  /**
   * The first null test avoids the lock once an instance exists. A null from
   * PooledInjectionContext.obtain leaves construction undone and returns the current instance,
   * possibly null. The pooled context is always released in finally.
   */
  public static final SecureAuthKeyRotationGkSync getInstance(
      InjectionContext applicationContext,
      Object unused) {
    if (instance == null) {
      synchronized (SecureAuthKeyRotationGkSync.class) {
        PooledInjectionContext context =
            PooledInjectionContext.obtain(instance, applicationContext);
        if (context != null) {
          try {
              applicationContext = applicationContext.getScopedInjector();
            instance = new SecureAuthKeyRotationGkSync(ContextProviders.getApplicationContext(applicationContext));
          } finally {
            context.release();
          }
        }
      }
    }

    return instance;
  }

  public SecureAuthKeyRotationGkSync(Context appContext) {
    super(appContext);
  }

  @Override
  public String getName() {
    return "FbnsServicesSecureAuthKeyRotationGkSync";
  }

  @Override
  protected String getFailureTag() {
    return "FBSERVICES_FBNS_SECURE_AUTH_KEY_ROTATION_GK_UPDATE_FAILED";
  }

  @Override
  protected String getFlagName() {
    return "preload_fbns_auth_key_rotation";
  }

  @Override
  protected String getColumnName() {
    // Given as a literal string rather than a ConfigurationContract key.
    return "fbns_secure_auth_key_rotation_gk";
  }
}
