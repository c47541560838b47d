/*
 * Sends the stored preload snapshot as one analytics event and then marks it as logged, so a
 * stored snapshot is sent once. PreloadSnapshotRegistry calls logSnapshotEvent after storing and
 * on later init runs. As a restricted-mode listener, the class also retries when restricted mode
 * is turned off. JsonSnapshotWriter expands the snapshot JSON into the event's params as nested
 * maps and lists. The event also carries birthday data and the snapshot's creation time and radio
 * type.
 */
package com.facebook.oxygen.appmanager.configuration.preloadstate;

import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

/**
 * A class that handles logging for {@link PreloadSnapshotRegistry}. The stored snapshot is logged
 * once, unless restricted mode is on; leaving restricted mode triggers another attempt.
 */
public class SnapshotAnalyticsLogger implements RestrictedModeChangeListener {
  /**
   * Static, so every instance logs to the same event type.
   */
  private static final EventType snapshotLogDescriptor =
      EventType.create("preload_snapshot", "oxygen_preload_snapshot");

  private final Provider<SnapshotStore> snapshotStore;
  private final Provider<AnalyticsLogger> analyticsProvider;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<BirthdayTracker> birthdayProvider;
  private final Provider<JsonSnapshotWriter> jsonWriter;
  private InjectionContext scopedInjectionContext;

  /**
   * Creates a new logger on each call and holds the injector scope only during construction.
   */
  public static final SnapshotAnalyticsLogger getInstance(final InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new SnapshotAnalyticsLogger(injectionContext);
    } finally  {
      InjectorRegistry.exitScope();
    }
  }

  public SnapshotAnalyticsLogger(
      final InjectionContext injectionContext) {
    snapshotStore = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.SNAPSHOT_STORE_ID,
        scopedInjectionContext);
    analyticsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, scopedInjectionContext);
    restrictedModeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, scopedInjectionContext);

    birthdayProvider = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.BIRTHDAY_TRACKER,
        scopedInjectionContext);

    jsonWriter = InjectorRegistry.getProvider(BindingIds.BindingKeys.JSON_SNAPSHOT_WRITER_ID, scopedInjectionContext);
    scopedInjectionContext = new InjectionContext(0, injectionContext);
  }

  @Override
  public void onRestrictedModeChanged(
      RestrictedModeController restrictedModeController,
      RestrictedModeChangeType restrictedModeChangeType) {
    // Only leaving restricted mode triggers a retry; any other change type does nothing.
    if (restrictedModeChangeType != RestrictedModeChangeType.MODE_DISABLED) {
      return;
    }
    logSnapshotEvent(true);
  }

  /**
   * restrictedModeChanged is sent as a param that tells whether this attempt came from restricted
   * mode being turned off.
   */
  public void logSnapshotEvent(final boolean restrictedModeChanged) {
    if (!snapshotStore.get().hasSnapshot()) {
      return;
    }
    if (snapshotStore.get().isSnapshotLogged()) {
      return;
    }
    // Returning here leaves the logged flag unset, so a later init run or leaving restricted mode
    // tries again.
    if (restrictedModeManager.get().isRestricted()) {
      return;
    }
    final EventBuilder data = analyticsProvider.get().log(snapshotLogDescriptor);
    // Params are filled and the event is sent only when it is sampled, but the snapshot is still
    // marked logged below, so a sampled-out snapshot is never retried.
    if (data.isSampled()) {
      data.addParam("restricted_mode_changed", restrictedModeChanged);
      data.addParam("am_simple_birthday", birthdayProvider.get().getBirthday());
      data.addParam("am_birthday", birthdayProvider.get().getSmartBirthdayTimestamp());
      data.addParam("snapshot_create_time", snapshotStore.get().getCreateTime());
      data.addParam("snapshot_create_radio_type", snapshotStore.get().getRadioType());
      data.addParam("first_snapshot_on_this_device", snapshotStore.get().isFirstSnapshot());

      // Expands the stored JSON into the params as nested maps and lists; if it fails to parse, an
      // exception string is written under "snapshot" instead.
      jsonWriter.get().putJsonString(
          data.getParams(),
          "snapshot",
          snapshotStore.get().getSnapshot());
      data.log();
    }
    snapshotStore.get().markSnapshotLogged();
  }
}
