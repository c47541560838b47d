package com.facebook.oxygen.appmanager.configuration.preloadstate;

import com.facebook.analytics2.logger.AnalyticsLogDescriptor;
import com.facebook.analytics2.logger.AnalyticsLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.ScopedInjectionContext;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.common.analytics.AnalyticsLoggerFactory;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

/**
 * A class that handles logging for {@link PreloadSnapshotRegistry}. The stored snapshot is logged
 * once, unless restricted mode is on; leaving restricted mode triggers another attempt.
 */
public class SnapshotAnalyticsLogger implements RestrictedModeChangeListener {
  private static final AnalyticsLogDescriptor snapshotLogDescriptor =
      AnalyticsLogDescriptor.of("preload_snapshot", "oxygen_preload_snapshot");

  private final Provider<SnapshotStore> snapshotStore;
  private final Provider<AnalyticsLoggerFactory> analyticsProvider;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<BirthdayTracker> birthdayProvider;
  private final Provider<JsonSnapshotWriter> jsonWriter;
  private ScopedInjectionContext scopedInjectionContext;

  public static final SnapshotAnalyticsLogger getInstance(final InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.push(injectionContext);
      return new SnapshotAnalyticsLogger(injectionContext);
    } finally  {
      InjectorRegistry.pop();
    }
  }

  public SnapshotAnalyticsLogger(
      final InjectionContext injectionContext) {
    snapshotStore = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.SNAPSHOT_STORE_ID,
        scopedInjectionContext);
    analyticsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_PROVIDER_ID, scopedInjectionContext);
    restrictedModeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_ID, scopedInjectionContext);

    birthdayProvider = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.BIRTHDAY_TRACKER_ID,
        scopedInjectionContext);

    jsonWriter = InjectorRegistry.getProvider(BindingIds.BindingKeys.JSON_SNAPSHOT_WRITER_ID, scopedInjectionContext);
    scopedInjectionContext = new ScopedInjectionContext(0, injectionContext);
  }

  @Override
  public void onRestrictedModeChanged(
      RestrictedModeController restrictedModeController,
      RestrictedModeChangeType restrictedModeChangeType) {
    // Only leaving restricted mode retries; entering it or any other change is ignored.
    if (restrictedModeChangeType != RestrictedModeChangeType.MODE_DISABLED) {
      return;
    }
    logSnapshotEvent(true);
  }

  /**
   * restrictedModeChanged is only recorded in the event; it doesn't change which checks run.
   */
  public void logSnapshotEvent(final boolean restrictedModeChanged) {
    if (!snapshotStore.get().hasSnapshot()) {
      return;
    }
    if (snapshotStore.get().isSnapshotLogged()) {
      return;
    }
    // Returns without marking the snapshot logged, so a later MODE_DISABLED change or the next
    // init tries again.
    if (restrictedModeManager.get().isRestricted()) {
      return;
    }
    final AnalyticsLogger data = analyticsProvider.get().log(snapshotLogDescriptor);
    // A disabled logger sends nothing, yet the snapshot is still marked logged below, so it is not
    // tried again.
    if (data.isEnabled()) {
      data.putBoolean("restricted_mode_changed", restrictedModeChanged);
      data.putLong("am_simple_birthday", birthdayProvider.get().getBirthday());
      data.putLong("am_birthday", birthdayProvider.get().getSmartBirthdayTimestamp());
      data.putLong("snapshot_create_time", snapshotStore.get().getCreateTime());
      data.putString("snapshot_create_radio_type", snapshotStore.get().getRadioType());
      data.putBoolean("first_snapshot_on_this_device", snapshotStore.get().isFirstSnapshot());

      // Written as nested JSON rather than a quoted string; a snapshot that doesn't parse lands as
      // an "exception: ..." string under the same key.
      jsonWriter.get().putJsonString(
          data.getStatsBuilder(),
          "snapshot",
          snapshotStore.get().getSnapshot());
      data.log();
    }
    // Set after any send so each stored snapshot is logged at most once.
    snapshotStore.get().markSnapshotLogged();
  }
}
