/*
 * Persists one preload snapshot in SharedPreferences, along with the connection type and clock
 * time at the moment it is saved. Two boolean flags sit beside it: whether the snapshot has been
 * logged, and whether it was the first one stored on the device. All writes use apply, and the
 * getters fall back to defaults when a key is absent.
 */
package com.facebook.oxygen.appmanager.configuration.preloadstate;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.NetworkTypeProvider;

/**
 * A class that wraps the actual storage of the snapshot blob to persistant storage.
 */
public class SnapshotStore {
  private static final String PRELOAD_SNAPSHOT_KEY =
      "app_manager/configuration/preload_snapshot";

  private static final String PRELOAD_SNAPSHOT_RADIO_TYPE_KEY =
      "app_manager/configuration/preload_snapshot_radio_type";

  private static final String PRELOAD_SNAPSHOT_CREATE_TIME =
      "app_manager/configuration/preload_snapshot/create_time";

  private static final String FIRST_SNAPSHOT =
      "app_manager/configuration/preload_snapshot/is_this_the_first_snapshot_stored_on_this_device";

  private static final String LOGGED_KEY =
      "app_manager/configuration/preload_snapshot/snapshot_logged";

  private final Provider<SharedPreferences> prefs;
  private final Provider<Clock> clock;
  private final Provider<NetworkTypeProvider> radioTypeSource;
  private InjectionContext scopedInjectionContext;

  public static final SnapshotStore getInstance(final InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new SnapshotStore(injectionContext);
    } finally  {
      InjectorRegistry.exitScope();
    }
  }

  public SnapshotStore(final InjectionContext injectionContext) {
    prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, scopedInjectionContext);
    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, scopedInjectionContext);
    radioTypeSource = InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_TYPE_PROVIDER_ID, scopedInjectionContext);
    scopedInjectionContext = new InjectionContext(0, injectionContext);
  }

  public boolean hasSnapshot() {
    // Only the snapshot key decides presence; the metadata keys are not checked.
    return prefs.get().contains(PRELOAD_SNAPSHOT_KEY);
  }

  public boolean isSnapshotLogged() {
    return prefs.get().getBoolean(LOGGED_KEY, false);
  }

  /**
   * False until markFirstSnapshotStored has run.
   */
  public boolean isFirstSnapshot() {
    return prefs.get().getBoolean(FIRST_SNAPSHOT, false);
  }

  /**
   * One editor writes the blob, radio type and creation time together. apply updates the in-memory
   * preferences at once, so hasSnapshot returns true right after while the disk write finishes in
   * the background. The logged flag is left unchanged.
   */
  public void saveSnapshot(final String snapshotData) {
    prefs
        .get()
        .edit()
        .putString(PRELOAD_SNAPSHOT_KEY, snapshotData)
        .putString(PRELOAD_SNAPSHOT_RADIO_TYPE_KEY, radioTypeSource.get().getConnectionType())
        .putLong(PRELOAD_SNAPSHOT_CREATE_TIME, clock.get().now())
        .apply();
  }

  public void markFirstSnapshotStored() {
    prefs
        .get()
        .edit()
        .putBoolean(FIRST_SNAPSHOT, true)
        .apply();
  }

  public void markSnapshotLogged() {
    prefs.get().edit().putBoolean(LOGGED_KEY, true).apply();
  }

  public String getRadioType() {
    // Null when no snapshot has been saved.
    return prefs.get().getString(PRELOAD_SNAPSHOT_RADIO_TYPE_KEY, null);
  }

  public long getCreateTime() {
    // Returns -1 when no snapshot has been saved.
    return prefs.get().getLong(PRELOAD_SNAPSHOT_CREATE_TIME, -1);
  }

  public String getSnapshot() {
    return prefs.get().getString(PRELOAD_SNAPSHOT_KEY, null);
  }
}
