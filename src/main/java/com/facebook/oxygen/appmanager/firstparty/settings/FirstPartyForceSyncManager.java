package com.facebook.oxygen.appmanager.firstparty.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.RealtimeSinceBootClock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.Random;

/**
 * First-party force sync manager.
 *
 * When a first-party caller requests a force sync it needs to:
 *  - check if it was not already called, so that each sync request is executed once.
 *  - keep track of the identity of the caller.
 *  - run at boot-time so that a pending sync request is enqueued again.
 *  - set an alarm to execute the sync request later in time.
 *
 */
public class FirstPartyForceSyncManager implements BootListener {

  /**
   * These three keys hold the single pending request. A newer request overwrites an older one, so
   * at most one is tracked at a time.
   */
  private static final String KEY_FORCE_SYNC_EXECUTION_DELAYED =
      "/oxygen/app_manager/firstpartysettings/force_sync_execution_delayed";
  private static final String KEY_FORCE_SYNC_REQUESTID =
      "/oxygen/app_manager/firstpartysettings/force_sync_requestid";
  private static final String KEY_FORCE_SYNC_CALLING_UID_NAME =
      "/oxygen/app_manager/firstpartysettings/force_sync_calling_uid_name";

  private static final String TAG = "FirstPartyForceSync";

  /**
   * Volatile so the unlocked null check in getInstance sees a fully built instance published by
   * another thread.
   */
  private static volatile FirstPartyForceSyncManager instance;

  private final Provider<AlarmManager> alarmManager;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<RealtimeSinceBootClock> clock;
  private final Provider<PackageManager> packageManager;
  private final Provider<Random> random;
  private final Provider<SharedPreferences> sharedPreferences;
  private final Provider<FirstPartyForceSyncWorker> workerProvider;
  private InjectionContext injectionContext;

  /**
   * Lazily creates one shared instance under the class lock. The instance is built inside the
   * application injector's scope so its bindings resolve there.
   */
  public static final FirstPartyForceSyncManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (FirstPartyForceSyncManager.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new FirstPartyForceSyncManager(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Dependencies are lazy providers, so nothing is resolved until first use.
   */
  public FirstPartyForceSyncManager(
      InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    alarmManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.ALARM_MANAGER, injectionContext);
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.REALTIME_SINCE_BOOT_CLOCK, injectionContext);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    random = InjectorRegistry.getLazy(BindingIds.BindingKeys.RANDOM, injectionContext);
    workerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_FORCE_SYNC_WORKER, injectionContext);
  }

  /**
   * Called when first-party asks for a force-sync check
   * @param requestId The request-id of the request
   * @param maxExecutionDelay The maximum execution delay.
   * @param wakeupDevice whether the alarm wakes up the device
   */
  public void onForceSyncCheck(String requestId, long maxExecutionDelay, boolean wakeupDevice) {
    DebugLogger.verbose(
        TAG,
        "onForceSyncCheck() requestId=%s, maxExecutionDelay=%d, wakeupDevice=%s",
        requestId,
        maxExecutionDelay,
        wakeupDevice);

    // choose a random delay
    final long delayChosen = chooseDelay(maxExecutionDelay);

    // remember request so that it can be re-scheduled if device is rebooted before executing the
    // actual check
    final int callingUid = Binder.getCallingUid();
    final String callingUidName = packageManager.get().getNameForUid(callingUid);
    // The check and the write share one lock with onBootComplete and
    // verifyAndMarkRequestAsProcessed. This keeps the three keys consistent with each other.
    synchronized (this) {
      final String existingRequestId =
          sharedPreferences.get().getString(KEY_FORCE_SYNC_REQUESTID, null);
      // A repeated requestId returns without logging or scheduling, so each id gets at most one
      // alarm. A different id replaces the stored one, and its alarm is the only one that can
      // still pass verification.
      if (requestId.equals(existingRequestId)) {
        DebugLogger.info(TAG, "onForceSyncCheck() Already received requestId=%s", requestId);
        return;
      }

      // mark request for sync being delayed so that it is rescheduled
      // in case we reboot between now and the sync execution
      sharedPreferences
          .get()
          .edit()
          .putString(KEY_FORCE_SYNC_REQUESTID, requestId)
          .putString(KEY_FORCE_SYNC_CALLING_UID_NAME, callingUidName)
          .putBoolean(KEY_FORCE_SYNC_EXECUTION_DELAYED, true)
          .apply();
    }

    logForceSyncRequest(requestId, maxExecutionDelay, delayChosen, wakeupDevice, callingUidName);
    DebugLogger.debug(
        TAG,
        "Requesting sync check on behalf of %s (requestId=%s) delayChosen=%d (received=%d)"
            + " wakeupDevice=%s",
        callingUidName,
        requestId,
        delayChosen,
        maxExecutionDelay,
        wakeupDevice);
    // The alarm is set after the preferences write. If the alarm is lost on reboot, the delayed
    // flag is already on disk for onBootComplete.
    scheduleForceSyncAlarm(requestId, callingUidName, delayChosen, wakeupDevice);
  }

  @Override
  public void onBootComplete() {
    DebugLogger.debug(TAG, "onBootComplete()");
    final String requestId;
    final String callingUidName;
    synchronized (this) {
      final boolean forceSyncRequired =
          sharedPreferences.get().getBoolean(KEY_FORCE_SYNC_EXECUTION_DELAYED, false);

      // nothing to do unless a force sync request is still pending
      if (!forceSyncRequired) {
        DebugLogger.debug(TAG, "onBootComplete() forceSync not required");
        return;
      }

      // A flagged record without its id or caller is reported and left in place.
      // verifyAndMarkRequestAsProcessed is what clears it.
      requestId = sharedPreferences.get().getString(KEY_FORCE_SYNC_REQUESTID, null);
      if (requestId == null) {
        DebugLogger.error(TAG, "onBootComplete() requestId was null");
        errorReporter.get().logSoft("FirstPartyForceSync_INVALID_PARAM",
            "onBootComplete() requestId was null");
        return;
      }
      callingUidName = sharedPreferences.get().getString(KEY_FORCE_SYNC_CALLING_UID_NAME, null);
      if (callingUidName == null) {
        DebugLogger.error(TAG, "onBootComplete() callingUidName was null");
        errorReporter.get().logSoft("FirstPartyForceSync_INVALID_PARAM",
            "onBootComplete() callingUidName was null");
        return;
      }
    }

    // simply schedule for a sync to happen
    workerProvider.get().scheduleForceSync(requestId, callingUidName);
    DebugLogger.debug(TAG, "onBootComplete() successfully requested sync with requestId=%s, callingUidName=%s",
        requestId, callingUidName);
  }

  /**
   * Called by force-sync worker to validate request and enforce its by-once semantic.
   */
  public synchronized boolean verifyAndMarkRequestAsProcessed(
      String requestId, String callingUidName) {
    final boolean forceSyncRequired =
        sharedPreferences.get().getBoolean(KEY_FORCE_SYNC_EXECUTION_DELAYED, false);

    if (!forceSyncRequired) {
      DebugLogger.debug(TAG, "verifyAndMarkRequestAsProcessed() forceSync not required");
      return false;
    }

    final String storedRequestId = sharedPreferences.get().getString(KEY_FORCE_SYNC_REQUESTID, null);
    if (storedRequestId == null) {
      DebugLogger.error(TAG, "verifyAndMarkRequestAsProcessed() storedRequestId was null");
      errorReporter.get().logSoft("FirstPartyForceSync_INVALID_PARAM",
          "verifyAndMarkRequestAsProcessed storedRequestId was null");
      // A broken record has its flag cleared, so later boots do not keep retrying it.
      sharedPreferences.get().edit()
          .remove(KEY_FORCE_SYNC_EXECUTION_DELAYED)
          .apply();
      return false;
    }
    final String storedCallingUidName =
        sharedPreferences.get().getString(KEY_FORCE_SYNC_CALLING_UID_NAME, null);
    if (storedCallingUidName == null) {
      DebugLogger.error(TAG, "verifyAndMarkRequestAsProcessed() storedCallingUidName was null");
      errorReporter.get().logSoft("FirstPartyForceSync_INVALID_PARAM",
          "verifyAndMarkRequestAsProcessed storedCallingUidName was null");
      sharedPreferences.get().edit()
          .remove(KEY_FORCE_SYNC_EXECUTION_DELAYED)
          .apply();
      return false;
    }
    // A mismatch belongs to an older, superseded request. The flag stays set so the newer request
    // can still run.
    if (!storedRequestId.equals(requestId)) {
      DebugLogger.info(TAG, "verifyAndMarkRequestAsProcessed() storedRequestId=%s <> requestId=%s",
          storedRequestId, requestId);
      // nothing to do as this request has already been processed and we shouldn't touch the state
      // as there is a new request waiting to be processed.
      return false;
    }
    if (!storedCallingUidName.equals(callingUidName)) {
      DebugLogger.info(TAG,
          "verifyAndMarkRequestAsProcessed() storedCallingUidName=%s <> callingUidName=%s",
          storedCallingUidName, callingUidName);
      // nothing to do as this request has already been processed and we shouldn't touch the state
      // as there is a new request waiting to be processed.
      return false;
    }

    // enforcing by-once semantics, removing delay marker so that this is not retriggered due
    // to rescheduling
    sharedPreferences.get().edit()
        .remove(KEY_FORCE_SYNC_EXECUTION_DELAYED)
        .apply();

    return true;
  }

  /**
   * Returns a value in [0, |maxExecutionDelay|). Math.abs folds negative remainders back into
   * range, e.g. max 10 and nextLong() = -17 gives -17 % 10 = -7, so 7. Zero skips the modulo,
   * which would otherwise divide by zero.
   */
  private long chooseDelay(long maxExecutionDelay) {
    return maxExecutionDelay == 0 ? 0 : Math.abs(random.get().nextLong() % maxExecutionDelay);
  }

  private void logForceSyncRequest(String requestId, long maxExecutionDelay, long delayChosen,
      boolean wakeupDevice, String callingUidName) {
    final EventBuilder event = analyticsLogger.get().log(
        AppManagerEvents.FirstPartyEvents.forcedSyncCheckScheduledEvent);
    if (event.isSampled()) {
      event.addParam("request_id", requestId);
      event.addParam("force_sync_max_delay", maxExecutionDelay);
      event.addParam("force_sync_delay_chosen", delayChosen);
      event.addParam("force_sync_wakeup_device", wakeupDevice);
      event.addParam("caller", callingUidName);
      event.log();
    }
  }

  private void scheduleForceSyncAlarm(String requestId, String callingUidName, long delayChosen,
      boolean wakeupDevice) {
    // Elapsed-realtime alarm types match the since-boot clock used for the trigger time below.
    final int alarmType = wakeupDevice ? AlarmManager.ELAPSED_REALTIME_WAKEUP
        : AlarmManager.ELAPSED_REALTIME;
    final PendingIntent pendingIntent = workerProvider.get().createForceSyncPendingIntent(
          requestId, callingUidName, PendingIntent.FLAG_UPDATE_CURRENT);
    alarmManager.get().set(alarmType, clock.get().now() + delayChosen, pendingIntent);
  }
}
