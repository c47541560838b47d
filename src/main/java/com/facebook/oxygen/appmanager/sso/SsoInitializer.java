/*
 * Startup step for SSO. run registers a dynamic receiver for login status check broadcasts,
 * guarded by the app manager permission and dispatched on the UI handler, then asks the session
 * worker for one checkpoint at once. After that, each such broadcast the receiver gets leads to
 * another notifyLoginCheckpoint call. The receiver and the initializer each resolve the session
 * worker lazily through their own child injection context, and the initializer is kept as a single
 * process-wide instance built against the application injector.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.DynamicBroadcastReceiver;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableList;

/**
 * Initializer that registers the login status receiver and triggers a login status check.
 */
public class SsoInitializer implements Initializer {
/**
 * Receives login status check requests and notifies the {@link SsoSessionWorker}.
 */
public static class LoginStatusReceiver extends DynamicBroadcastReceiver {
  private final Provider<SsoSessionWorker> loginManagerProvider;
  /**
   * A new receiver is created per call inside the injector's scope, and exitScope sits in finally
   * so the scope is left even if the constructor throws.
   */
  public static final LoginStatusReceiver getInstance(InjectionContext injector, Object obj) {
    try {
      InjectorRegistry.enterScope(injector);
      return new LoginStatusReceiver(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionScope;
  public LoginStatusReceiver(InjectionContext scopeAware) {
    // The child context is passed to getLazy, so it has to be created first.
    injectionScope = new InjectionContext(0, scopeAware);
    loginManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, injectionScope);
  }

  @Override
  protected ImmutableList<IntentFilter> createIntentFilters() {
    return ImmutableList.of(new IntentFilter("com.facebook.appmanager.fb4a.auth.CHECK_LOGGED_IN_STATUS"));
  }

  @Override
  protected void handleIntent(Context context, Intent intent) {
    DebugLogger.debug("FirstPartyLoginStatusCheck", "onReceiveBroadcast(): %s", intent);
    loginManagerProvider.get().notifyLoginCheckpoint();
  }
}

/**
 * volatile so that the unsynchronized null check in getInstance sees a fully built instance.
 */
private static volatile SsoInitializer instance = null;

public static final SsoInitializer getInstance(InjectionContext injector, Object obj) {
  // The outer null check avoids taking the lock once an instance exists, and creation happens only
  // when obtain returns a pooled context, which is released in finally.
  if (instance == null) {
    synchronized (SsoInitializer.class) {
      PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injector);
      if (pooledContext != null) {
        try {
          injector = injector.getApplicationInjector();
          try {
            InjectorRegistry.enterScope(injector);
            instance = new SsoInitializer(injector);
          } finally {
            InjectorRegistry.exitScope();
          }
        } finally {
          pooledContext.release();
        }
      }
    }
  }
  // Still null if obtain returned no pooled context.
  return instance;
}
   private final Provider<Context> contextProvider;
private final Provider<Handler> handlerProvider;
private final Provider<LoginStatusReceiver> receiverProvider;
private final Provider<SsoSessionWorker> loginManagerProvider;
private InjectionContext injectionScope;
public SsoInitializer(InjectionContext scopeAware) {
    injectionScope = new InjectionContext(0, scopeAware);
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionScope);
    handlerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.uiHandler, injectionScope);
    receiverProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.LOGIN_STATUS_RECEIVER_PROVIDER_ID, injectionScope);
    loginManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, injectionScope);
}

@Override
public void run() {
  final LoginStatusReceiver receiver = receiverProvider.get();
  final Context context = contextProvider.get();
  receiver.registerWithPermission(context, SdkConstants.APP_MANAGER_PERMISSION, handlerProvider.get());

  // Check the login status once at startup.
  loginManagerProvider.get().notifyLoginCheckpoint();
}
}
