/*
 * Persists scheduler state in SharedPreferences so it survives between scheduled automatic update
 * checks: last check time, duration between checks, failure, skip and backup counters, a
 * backup-request flag, the update interval and a debug auto-update toggle. Every read supplies a
 * default (0, false, -1 or true) for unset keys, and every write goes through apply(), which
 * updates the in-memory preferences at once and writes to disk asynchronously.
 * SchedulerAnalyticsLogger reads these values at log time, so its output reflects whatever counter
 * changes were applied before the call.
 */
package com.facebook.oxygen.appmanager.scheduler.a;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;

import java.util.concurrent.TimeUnit;

/**
 * Persistent store for scheduler state.
 * <p>
 * Used for state keeping across consecutive scheduled automatic updates.
 */
public class SchedulerStateStore {
  private static final String LAST_CHECKED_PREF = "/oxygen/app_manager/scheduler/last_checked";
  private static final String FAILURE_COUNT_PREF = "/oxygen/app_manager/scheduler/failure_count";
  private static final String LAST_SYNC_LIFETIME_DURATION =
      "/oxygen/app_manager/scheduler/last_sync_lifetime";
  private static final String SKIPPED_COUNT_PREFS = "/oxygen/app_manager/scheduler/skip_count";
  private static final String UPDATE_INTERVAL_PREF =
      "/oxygen/app_manager/scheduler/update_interval";
  private static final String BACKUP_COUNT_PREFS = "/oxygen/app_manager/scheduler/backup_count";
  private static final String BACKUP_REQUEST_PREFS =
      "/oxygen/app_manager/scheduler/is_backup_request";
  private static final String ENABLE_AUTOUPDATE_DEBUG_PREF =
      "/oxygen/app_manager/debug/enable_autoupdate";

  /**
   * 1440 minutes is 86,400,000 ms, one day.
   */
  public static final long DEFAULT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1440);
  private final Provider<SharedPreferences> prefs;
  private final Provider<Clock> clock;
  private InjectionContext injectionContext;

  public SchedulerStateStore(InjectionContext injectionContext2) {
    // Providers are looked up against a child context wrapping the caller's.
    injectionContext = new InjectionContext(0, injectionContext2);
    prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, injectionContext);
  }

  public static final SchedulerStateStore createInstance(InjectionContext injectionContext,
      Object extra) {
    try {
      // The scope must be active while the constructor performs its provider lookups; finally
      // exits it even on failure.
      InjectorRegistry.enterScope(injectionContext);
      return new SchedulerStateStore(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public int getFailureCount() {
    return prefs.get().getInt(FAILURE_COUNT_PREF, 0);
  }

  public void resetFailureCount() {
    prefs.get().edit().putInt(FAILURE_COUNT_PREF, 0).apply();
  }

  /**
   * Read then write: e.g. a stored 2 becomes 3, and an unset key starts from 0 and becomes 1.
   */
  public void incrementFailureCount() {
    int failureCount = prefs.get().getInt(FAILURE_COUNT_PREF, 0);
    prefs.get().edit().putInt(FAILURE_COUNT_PREF, failureCount + 1).apply();
  }

  public int getSkipCount() {
    return prefs.get().getInt(SKIPPED_COUNT_PREFS, 0);
  }

  public void resetSkipCount() {
    prefs.get().edit().putInt(SKIPPED_COUNT_PREFS, 0).apply();
  }

  public void incrementSkipCount() {
    int skippedCount = prefs.get().getInt(SKIPPED_COUNT_PREFS, 0);
    prefs.get().edit().putInt(SKIPPED_COUNT_PREFS, skippedCount + 1).apply();
  }

  public int getBackupCount() {
    return prefs.get().getInt(BACKUP_COUNT_PREFS, 0);
  }

  public boolean isBackupRequested() {
    return prefs.get().getBoolean(BACKUP_REQUEST_PREFS, false);
  }

  /**
   * Clears both count and flag in one edit, unlike clearBackupRequest, which keeps the count.
   */
  public void resetBackupState() {
    prefs.get().edit()
         .putInt(BACKUP_COUNT_PREFS, 0)
         .putBoolean(BACKUP_REQUEST_PREFS, false)
         .apply();
  }

  /**
   * Also raises the request flag, so the flag stays true after any increment until
   * resetBackupState or clearBackupRequest runs.
   */
  public void incrementBackupCount() {
    int backupTriggerCount = prefs.get().getInt(BACKUP_COUNT_PREFS, 0);
    prefs.get().edit()
         .putInt(BACKUP_COUNT_PREFS, backupTriggerCount + 1)
         .putBoolean(BACKUP_REQUEST_PREFS, true)
         .apply();
  }

  public void clearBackupRequest() {
    prefs.get().edit().putBoolean(BACKUP_REQUEST_PREFS, false).apply();
  }

  /**
   * Stores the current clock time; recordLastSyncLifetime measures from this stored value, so it
   * must run before this call to capture the gap since the previous check.
   */
  public void recordLastChecked() {
    prefs.get().edit().putLong(LAST_CHECKED_PREF, clock.get().now()).apply();
  }

  public long getLastChecked() {
    return prefs.get().getLong(LAST_CHECKED_PREF, 0);
  }

  public void recordLastSyncLifetime() {
    long lastChecked = prefs.get().getLong(LAST_CHECKED_PREF, 0);
    // With lastChecked 1,000 and now 5,000 the lifetime is 4,000; with no recorded check it is 0,
    // which the logger treats as absent.
    long syncDuration =
        lastChecked != 0 ?
            clock.get().now() - lastChecked :
            0;
    prefs.get().edit().putLong(LAST_SYNC_LIFETIME_DURATION, syncDuration).apply();
  }

  public long getLastSyncLifetime() {
    return prefs.get().getLong(LAST_SYNC_LIFETIME_DURATION, 0);
  }

  public boolean isAutoUpdateEnabled() {
    // Defaults to true, so auto-update stays enabled unless the debug key was written as false.
    return prefs.get().getBoolean(ENABLE_AUTOUPDATE_DEBUG_PREF, true);
  }

  public long getUpdateInterval() {
    // -1 marks an unset interval; the logger branches on this exact value.
    return prefs.get().getLong(UPDATE_INTERVAL_PREF, -1);
  }

  public long getUpdateIntervalOrDefault(long updateInterval) {
    return prefs.get().getLong(UPDATE_INTERVAL_PREF, updateInterval);
  }

  public void setUpdateInterval(long intervalInMillis) {
    // Skips the write when unchanged; storing -1 while unset is also a no-op, since the getter
    // already returns -1.
    if (getUpdateInterval() != intervalInMillis) {
      prefs.get().edit().putLong(UPDATE_INTERVAL_PREF, intervalInMillis).apply();
    }
  }

  /**
   * Three separate edits, each applied on its own.
   */
  public void resetCounters() {
    resetFailureCount();
    resetSkipCount();
    resetBackupState();
  }

  public void clearSchedulerState() {
    // Removes five keys but leaves the update interval, backup-request flag and debug toggle in
    // place, so those keep their values.
    prefs.get().edit().remove(LAST_CHECKED_PREF).remove(FAILURE_COUNT_PREF)
                      .remove(LAST_SYNC_LIFETIME_DURATION).remove(SKIPPED_COUNT_PREFS)
                      .remove(BACKUP_COUNT_PREFS).apply();
  }
}
