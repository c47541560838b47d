/*
 * Persists, under one SharedPreferences key, the last time an unmetered network was seen, as a
 * long. The job service writes the value when it runs on an unmetered connection, and the periodic
 * worker removes it when the gatekeeper is off. Reads return -1 when no value is stored.
 */
package com.facebook.oxygen.appmanager.connectivity;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class ConnectivityCheckStore {

  private final Provider<SharedPreferences> preferences;

  public static final ConnectivityCheckStore create(
      InjectionContext injectionContext,
      Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ConnectivityCheckStore(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ConnectivityCheckStore(InjectionContext injectionContext) {
      preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, scope);
      scope = new InjectionContext(0, injectionContext);
  }

  private InjectionContext scope;

  /**
   * apply writes asynchronously, so this returns before the value reaches disk, though later reads
   * in the same process see it.
   */
  public void storeUnmeteredLastSeen(long timestampMillis) {
    preferences.get()
        .edit()
        .putLong(
            "/appmanager/analytics/connectivity/unmetered_network_last_seen",
            timestampMillis)
        .apply();
  }

  /**
   * -1 marks absence, for example right after clearUnmeteredLastSeen or before the first unmetered
   * run.
   */
  public long getUnmeteredLastSeen() {
    return preferences.get()
        .getLong(
            "/appmanager/analytics/connectivity/unmetered_network_last_seen",
            -1L);
  }

  public void clearUnmeteredLastSeen() {
    preferences.get()
        .edit()
        .remove(
            "/appmanager/analytics/connectivity/unmetered_network_last_seen")
        .apply();
  }
}
