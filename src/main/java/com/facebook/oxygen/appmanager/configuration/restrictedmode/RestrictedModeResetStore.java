/*
 * Persists restricted-mode reset state in shared preferences. It keeps the detector's decision as
 * three separate keys, the manager's skip reason and skip count, and first-detection times for a
 * missing family of apps and for soft restricted mode. Times come from the injected clock, and
 * each read falls back to a default (0, null or true) when its key is absent.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import java.util.HashSet;

/**
 * Stores the restricted mode reset decision, skip state and detection times.
 */
public class RestrictedModeResetStore {

  private static final String LAST_RESET_TIME_KEY =
      "/appmanager/restricted_mode_reset/last_reset_time";
  private static final String PREF_SKIPPED_REASON_KEY =
      "/appmanager/restricted_mode_reset/skipped_reason";
  private static final String PREF_SKIPPED_COUNT_KEY =
      "/appmanager/restricted_mode_reset/skipped_count";
  /**
   * loadDecision uses the presence of this key to tell "no decision yet" apart from a saved
   * decision.
   */
  private static final String SHOULD_RESET_KEY =
      "/appmanager/restricted_mode_reset/should_reset";
  private static final String DESCRIPTION_KEY =
      "/appmanager/restricted_mode_reset/description";
  private static final String NO_FAMILY_OF_APPS_INSTALLED_HANDLED_TIME_KEY =
      "/appmanager/restricted_mode_reset/" +
          "no_family_of_apps_installed_first_detected_time";
  private static final String SOFT_RESTRICTED_MODE_FIRST_DETECTED_TIME_KEY =
          "/appmanager/restricted_mode_reset/" +
                  "soft_restricted_mode_first_detected_time";

  private final Provider<SharedPreferences> prefs;
  private final Provider<Clock> clock;
  private InjectionContext injectionContext;

  public static final RestrictedModeResetStore getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RestrictedModeResetStore(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeResetStore(InjectionContext injector) {
    this.prefs = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Writes asynchronously with apply. The in-memory preferences update at once, so a loadDecision
   * right afterwards sees the new values. The decision's reset time overwrites the same key that
   * markReset writes.
   */
  public void saveDecision(RestrictedModeResetDetector.ResetDecision decision) {
    prefs
        .get()
        .edit()
        .putBoolean(SHOULD_RESET_KEY, decision.shouldReset)
        .putStringSet(DESCRIPTION_KEY, decision.descriptions)
        .putLong(LAST_RESET_TIME_KEY, decision.lastResetTime)
        .apply();
  }

  public RestrictedModeResetDetector.ResetDecision loadDecision() {
    if (!prefs.get().contains(SHOULD_RESET_KEY)) {
      return null;
    }
    // The fallback defaults matter only if a key is missing while SHOULD_RESET_KEY is present. The
    // description set is passed on exactly as getStringSet returns it.
    return new RestrictedModeResetDetector.ResetDecision(
        prefs.get().getBoolean(SHOULD_RESET_KEY, true),
        prefs.get().getStringSet(DESCRIPTION_KEY, new HashSet<String>()),
        prefs.get().getLong(LAST_RESET_TIME_KEY, 0));
  }

  /**
   * Uses commit rather than apply, so the reset time is on disk before returning; the detector
   * re-runs detection right after calling this. The skip reason is cleared, but the skip count is
   * left as it is.
   */
  public void markReset() {
    prefs
        .get()
        .edit()
        .putLong(LAST_RESET_TIME_KEY, clock.get().now())
        .remove(PREF_SKIPPED_REASON_KEY)
        .commit(); // commit synchronously
  }

  public long getLastResetTime() {
    return prefs.get().getLong(LAST_RESET_TIME_KEY, 0);
  }

  public void setSkippedReason(String reason) {
    prefs.get().edit().putString(PREF_SKIPPED_REASON_KEY, reason).apply();
  }

  public String getSkippedReason() {
    return prefs.get().getString(PREF_SKIPPED_REASON_KEY, null);
  }

  /**
   * Starting from the default 0, the first call stores 1. RestrictedModeResetManager stops
   * postponing once this count reaches its limit.
   */
  public void incrementSkippedCount() {
    int currentCount = getSkippedCount() + 1;
    prefs.get().edit().putInt(PREF_SKIPPED_COUNT_KEY, currentCount).apply();
  }

  public int getSkippedCount() {
    return prefs.get().getInt(PREF_SKIPPED_COUNT_KEY, 0);
  }

  public void clearNoFamilyDetectedTime() {
    prefs.get().edit()
        .remove(NO_FAMILY_OF_APPS_INSTALLED_HANDLED_TIME_KEY)
        .apply();
  }

  /**
   * Overwrites any stored time with the current clock value. RevertToRestrictedModeChecker
   * measures elapsed time from it and treats 0 as never detected.
   */
  public void markNoFamilyDetected() {
    prefs.get().edit()
        .putLong(NO_FAMILY_OF_APPS_INSTALLED_HANDLED_TIME_KEY, clock.get().now())
        .apply();
  }

  public long getNoFamilyDetectedTime() {
    return prefs.get().getLong(NO_FAMILY_OF_APPS_INSTALLED_HANDLED_TIME_KEY, 0);
  }

  public long getSoftRestrictedDetectedTime() {
    return prefs.get().getLong(SOFT_RESTRICTED_MODE_FIRST_DETECTED_TIME_KEY, 0);
  }

  public void markSoftRestrictedDetected() {
    prefs.get().edit()
            .putLong(SOFT_RESTRICTED_MODE_FIRST_DETECTED_TIME_KEY, clock.get().now())
            .apply();
  }

  /**
   * Returns early when the key is absent, so no editor write happens.
   */
  public void clearSoftRestrictedDetected() {
    if (!prefs.get().contains(SOFT_RESTRICTED_MODE_FIRST_DETECTED_TIME_KEY)) {
      return;
    }

    prefs.get().edit()
            .remove(SOFT_RESTRICTED_MODE_FIRST_DETECTED_TIME_KEY)
            .apply();
  }
}
