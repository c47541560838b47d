/*
 * Reacts to package changes by triggering a login status checkpoint, but only for packages listed
 * in the auth receiver registry. The listener is a single instance built against the application
 * injector. It reaches the registry and the session worker through lazy providers when an event
 * arrives.
 */
package com.facebook.oxygen.appmanager.sso;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;

/**
 * Package listener that refreshes login status on relevant changes.
 */
public class SsoPackageListener implements DeltaPackageListener {
private final Provider<SsoSessionWorker> loginManager;
private final Provider<AuthReceiverRegistry> receiverRegistry;

private static volatile SsoPackageListener instance = null;

/**
 * The null check outside the lock skips synchronizing once built. A null pooled context leaves the
 * instance unset, and null is returned.
 */
public static final SsoPackageListener getInstance(InjectionContext injector, Object obj) {
  if (instance == null) {
    synchronized (SsoPackageListener.class) {
      PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injector);
      if (pooledContext != null) {
        try {
          injector = injector.getApplicationInjector();
          try {
            InjectorRegistry.enterScope(injector);
            instance = new SsoPackageListener(injector);
          } finally {
            InjectorRegistry.exitScope();
          }
        } finally {
          pooledContext.release();
        }
      }
    }
  }
  return instance;
}
private InjectionContext injectionScope;
public SsoPackageListener(InjectionContext scopeAware) {
    loginManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, injectionScope);
    receiverRegistry = InjectorRegistry.getLazy(BindingIds.BindingKeys.AUTH_RECEIVER_REGISTRY_PROVIDER_ID, injectionScope);
    injectionScope = new InjectionContext(0, scopeAware);
}

@Override
public void onPackageChanged(String packageName) {
  DebugLogger.debug("SsoPackageListener", "onPackageEvent(): package=%s", packageName);
  // hasReceiverFor returns false for null, so a null package name never triggers a checkpoint.
  if (receiverRegistry.get().hasReceiverFor(packageName)) {
    loginManager.get().notifyLoginCheckpoint();
  }
}
}
