/*
 * Triggers a login status checkpoint on the session worker when restricted mode is turned off, and
 * ignores every other change type. Each getInstance call builds a fresh listener inside the
 * injector's scope, and that listener resolves the session worker lazily.
 */
package com.facebook.oxygen.appmanager.sso;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

/**
 * Listener for restricted mode changes, which notifies the login manager.
 */
public class SsoRestrictedModeListener implements RestrictedModeChangeListener {
  private final Provider<SsoSessionWorker> loginManager;

/**
 * exitScope runs in finally so the scope stays balanced even if construction throws.
 */
public static final SsoRestrictedModeListener getInstance(InjectionContext injector, Object obj) {
  try {
    InjectorRegistry.enterScope(injector);
    return new SsoRestrictedModeListener(injector);
  } finally {
    InjectorRegistry.exitScope();
  }
}
private InjectionContext injectionScope;
public SsoRestrictedModeListener(InjectionContext scopeAware) {
    injectionScope = new InjectionContext(0, scopeAware);
    loginManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, injectionScope);
}

@Override
public void onRestrictedModeChanged(
    RestrictedModeController controller, RestrictedModeChangeType type) {
  // Any type other than MODE_DISABLED, null included, does nothing.
  if (type == RestrictedModeChangeType.MODE_DISABLED) {
    loginManager.get().notifyLoginCheckpoint();
  }
}
}
