/*
 * Persists an EligibilityToken as three SharedPreferences entries and tells every injected
 * EligibilityTokenListener about each stored token. storeToken writes and commits under the
 * instance lock. notifyListeners then posts a ListenerNotifier to the scheduled executor, so
 * listeners run asynchronously after the write is committed. loadToken reads the same keys back
 * and treats the eligibility key as the marker that a token exists.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stores the eligibility token and notifies listeners of its updates.
 */
public class EligibilityTokenStore {

  public static final EligibilityTokenStore getInstance(
      InjectionContext fbAppType,
      Object withinIgnored) {
    // Same lazy singleton as the other injected services: it is built once inside the application
    // injector's scope, and the pooled context is released afterwards.
    if (instance == null) {
      synchronized (EligibilityTokenStore.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, fbAppType);
        if (pooledContext != null) {
          try {
            InjectionContext applicationInjector = fbAppType.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new EligibilityTokenStore(applicationInjector);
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
  private InjectionContext scope;
  private final Provider<SharedPreferences> sharedPreferences;
  /**
   * Package-private so ListenerNotifier can iterate it on the executor thread.
   */
  final Set<EligibilityTokenListener> listeners;
  private final Provider<ScheduledExecutorService> executor;
  private static volatile EligibilityTokenStore instance;

  public EligibilityTokenStore(
      InjectionContext fbAppType) {
    sharedPreferences = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.SHARED_PREFERENCES, scope);
    listeners = InjectorRegistry.getInstance(
      EligibilityTokenModule.EligibilityTokenModuleIds.ELIGIBILITY_KEY_1, scope);
    executor = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.SCHEDULED_EXECUTOR_SERVICE, scope);
    scope = new InjectionContext(0, fbAppType);
  }

  public void storeToken(EligibilityToken token) {
    // The lock serializes concurrent writers. commit() writes synchronously, so a listener that
    // reloads the token sees all three new values.
    synchronized (this) {
      sharedPreferences.get().edit()
          .putBoolean("/tritium_token/is_eligible",
              token.isEligible())
          .putString("/tritium_token/token",
              token.getToken())
          .putLong("/tritium_token/expiration_time",
              token.getExpirationTimeSec()).commit();
    }
    // Called outside the lock, so dispatching to listeners never holds it.
    notifyListeners(token);
  }

  public void notifyListeners(final EligibilityToken token) {
    executor.get().execute(new ListenerNotifier(this, token));
  }

  public EligibilityToken loadToken() {
    // Without the eligibility key nothing has been stored, so null means no token; the other two
    // keys are not checked.
    if (!sharedPreferences.get().contains("/tritium_token/is_eligible")) {
      return null;
    }

    final boolean isEligible = sharedPreferences.get()
        .getBoolean("/tritium_token/is_eligible", false);
    final String token = sharedPreferences.get()
        .getString("/tritium_token/token", null);
    // A missing expiration reads as -1, which TokenRequestFactory.shouldRefresh treats as already
    // past: -1 minus 600 is below any current time.
    final long expirationTimeSec = sharedPreferences.get()
        .getLong("/tritium_token/expiration_time", -1L);
    return new EligibilityToken(isEligible, token, expirationTimeSec);
  }
}
