/*
 * Decides whether an update's install should wait, and restarts waiting installs later.
 * shouldEnqueue3 checks in order: whether another update is verifying or installing, an expired
 * eligibility token for TRITIUM installs, and an open stub update. It then skips the queue for
 * new-app installs and for user-initiated policy, and finally compares the package's process
 * importance against a stored threshold. Postponed installs resume through an alarm broadcast to
 * InstallQueueResumeReceiver, a token refresh seen by InstallQueueTokenListener, or a final state
 * seen by InstallQueueInfoListener. Each of these ends in startAllQueuedInstalls(false). The
 * threshold, retry interval and next retry time persist in shared preferences.
 */
package com.facebook.oxygen.appmanager.update.installqueue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;
import com.facebook.oxygen.appmanager.installer.tritium.token.update.TokenUpdateScheduler;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.secure.pendingintent.SecurePendingIntent;

import java.util.Iterator;

public class InstallQueueManager {

  /**
   * Lazily created singleton; volatile so the unsynchronized null check in getInstance sees a
   * fully published instance.
   */
  private static volatile InstallQueueManager instance;

  private static final Class<?> logClass = InstallQueueManager.class;

  /**
   * 30 * 60 * 1000 = 1,800,000 ms, used when no interval is stored.
   */
  private static final long DEFAULT_RETRY_INTERVAL_MS = 30 * 60 * 1000; // 30 minutes
  /**
   * Importance values at or below this count as in use; used when no threshold is stored.
   */
  private static final int DEFAULT_IMPORTANCE_THRESHOLD = 200;

  /**
   * Keys for the three persisted values read and written by the getters and setters below.
   */
  private static final String PREFS_KEY_RETRY_INTERVAL_MS =
      "/oxygen/app_manager/queued_install/retry_interval";
  private static final String PREFS_KEY_RETRY_TIMESTAMP_MS =
      "/oxygen/app_manager/queued_install/retry_timestamp";
  private static final String PREFS_KEY_IMPORTANCE_THRESHOLD =
      "/oxygen/app_manager/queued_install/importance_threshold";

  /**
   * Reasons an install can be postponed/queued.
   */
  public enum QueuedReason {
    /**
     * Another install is in progress.
     */
    INSTALL_IN_PROGRESS,

    /**
     * App is in use so install was postponed.
     */
    APP_IN_USE,

    /**
     * Eligibility token is expired, can't install.
     */
    EXPIRED_ELIGIBILITY_TOKEN,

    /**
     * Target package is an open stub. Wait for approval before install.
     */
    OPEN_STUB_FLOW
  }

  // Injected Dependencies
  private final Provider<Context> context;
  private final Provider<AlarmManager> alarmManager;
  private final Provider<SharedPreferences> preferences;
  private final Provider<UpdateInfoStore> updateStore;
  private final Provider<UpdateServiceClient> installLock;
  private final Provider<Clock> clock;
  private final Provider<ProcessImportanceResolver> activityImportance;
  private final Provider<TokenRequestFactory> eligibilityToken;
  private final Provider<TokenUpdateScheduler> tokenUpdater;
  private InjectionContext injectionContext;

  /**
   * Double-checked locking: the instance is built with the application injector inside that
   * injector's scope, and both the scope and the pooled context are released in finally blocks. If
   * obtain returns null, nothing is built and the current instance, possibly null, is returned.
   */
  public static final InstallQueueManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (InstallQueueManager.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injector);
        if (pooledContext != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new InstallQueueManager(applicationInjector);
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

  /**
   * Stores a provider for each collaborator; the methods below call get() at each use rather than
   * keeping the result.
   */
  public InstallQueueManager(InjectionContext injector) {
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injectionContext);
    this.alarmManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ALARM_MANAGER, this.injectionContext);
    this.preferences =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
    this.updateStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE);
    this.installLock = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2);
    this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, this.injectionContext);
    this.activityImportance = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.PROCESS_IMPORTANCE_RESOLVER, this.injectionContext);
    this.eligibilityToken = InjectorRegistry.getProvider(BindingIds.BindingKeys.TOKEN_REQUEST_FACTORY);
    this.tokenUpdater =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.TOKEN_UPDATE_SCHEDULER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Returns the first matching decision, ordered from hard blockers to the in-use check, so for
   * example a USER_INITIATED update still waits while another install is running.
   */
  public QueueDecision shouldEnqueue3(UpdateInfo updateInfo) {
    final long updateId = updateInfo.getUpdateId();
    DebugLogger.debug(logClass, "shouldEnqueue(): update %d", updateId);

    // Don't start a new update while another one is in progress.
    if (hasInstallInProgress()) {
      DebugLogger.debug(logClass, "decision: enqueue - another install in progress", updateId);
      return QueueDecision.queuedWithReason(QueuedReason.INSTALL_IN_PROGRESS);
    }

    // Token freshness is checked only when the snapshot selects the TRITIUM installer API; other
    // APIs skip this check.
    if (updateInfo.getSnapshot().getInstallerApi(null) == UseInstallerApi.TRITIUM &&
        eligibilityToken.get().shouldRefresh()) {
      DebugLogger.debug(logClass, "decision: enqueue - eligibility token expired", updateId);
      return QueueDecision.queuedWithReason(QueuedReason.EXPIRED_ELIGIBILITY_TOKEN);
    }

    if (updateInfo.getSnapshot().isOpenStubUpdate()) {
      DebugLogger.debug(logClass, "decision: enqueue - open stub flow - wait for approval before install", updateId);
      return QueueDecision.queuedWithReason(QueuedReason.OPEN_STUB_FLOW);
    }

    // Skip queue check if we're installing a new app (not a module).
    final Flow flow = updateInfo.getFlow();
    final Scope scope = updateInfo.getSnapshot().getScope(Scope.APP);
    // A new-app INSTALL skips the remaining checks, but an INSTALL flow whose scope is MODULE goes
    // on to the policy and in-use checks.
    if (flow == Flow.INSTALL && scope != Scope.MODULE) {
      DebugLogger.debug(logClass, "decision: skip queue - we're in INSTALL flow", updateId);
      return QueueDecision.notQueued();
    }

    // Skip queue check if this update was initiated by the user.
    if (updateInfo.getPolicy() == Policy.USER_INITIATED) {
      DebugLogger.debug(
          logClass,
          "decision: skip queue - USER_INITIATED policy",
          updateId);
      return QueueDecision.notQueued();
    }

    return checkAppInUse(updateInfo.getPackageName());
  }

  /**
   * Notify queue manager that installation of given update has postponed.
   *
   * @param updateInfo Update info that was postponed.
   * @param reason     Reason installation was postponed.
   */
  public synchronized void onInstallPostponed2(UpdateInfo updateInfo, QueuedReason reason) {
    DebugLogger.debug(
        logClass,
        "onInstallPostponed(): update %d postponed - %s",
        updateInfo.getUpdateId(),
        reason);

    // APP_IN_USE sets a timed retry, and EXPIRED_ELIGIBILITY_TOKEN requests a token refresh whose
    // result reaches InstallQueueTokenListener. INSTALL_IN_PROGRESS resumes when the running
    // update reaches a final state through InstallQueueInfoListener. OPEN_STUB_FLOW gets no action
    // here.
    if (reason == QueuedReason.APP_IN_USE) {
      scheduleRetry();
    } else if (reason == QueuedReason.EXPIRED_ELIGIBILITY_TOKEN) {
      // Try to refresh the token.
      tokenUpdater.get().refreshToken();
    }
  }

  // Resume queued installs when current install finishes
  void onUpdateStateChanged(UpdateInfo updateInfo) {
    // The argument is not read; a final state on any update restarts the whole queue.
    releaseInstallLock();
  }

  private boolean hasInstallInProgress() {
    // An update that is verifying or installing is still running.
    final Iterator activeUpdates = updateStore.get().getAll().iterator();
    while (activeUpdates.hasNext()) {
      UpdateState state = ((UpdateInfo) activeUpdates.next()).getState();
      if (state == UpdateState.VERIFYING
          || state == UpdateState.INSTALLING) {
        return true;
      }
    }

    return false;
  }

  public QueueDecision checkAppInUse(String packageName) {
    // The app is considered in use if one of its processes has an importance value not above
    // the threshold.
    final int importanceThreshold = getImportanceThreshold();

    // Becomes the decision's message, for example "pkg has a process with importance 100;".
    StringBuilder appInUseReason = new StringBuilder();
    int appImportance = activityImportance.get().getImportance(packageName);

    boolean isAppInUse = false;
    // With the default threshold 200, an importance of 100 or 200 marks the app in use, while 300
    // lets the install proceed.
    if (appImportance <= importanceThreshold) {
      isAppInUse = true;
      appInUseReason.append(packageName)
          .append(" has a process with importance ")
          .append(appImportance)
          .append(";");
    }

    if (isAppInUse) {
      DebugLogger.debug(logClass, "decision: postpone - app in use");
      return QueueDecision.queued(QueuedReason.APP_IN_USE, appInUseReason.toString());
    }

    DebugLogger.debug(logClass, "decision: can install now - app not in use");
    return QueueDecision.notQueued();
  }

  /**
   * Asks the update manager to start queued installs.
   */
  public void releaseInstallLock() {
    // Reached from final state changes, scheduled retries and token refreshes; all of them pass
    // false.
    installLock.get().startAllQueuedInstalls(false);
  }

  /**
   * Asks the update manager to start queued installs, passing true.
   */
  public void acquireInstallLock() {
    installLock.get().startAllQueuedInstalls(true);
  }

  /**
   * Schedules an alarm to retry queued installs. A retry already scheduled in the future keeps its
   * time.
   */
  public void scheduleRetry() {
    long retryInterval = getRetryInterval();
    long retryAt = getRetryTimestamp();
    long currentTimestamp = clock.get().now();

    // if we don't have a previous retry alarm or previous retry alarm
    // is in the past, then schedule retry after the retry interval.
    if (retryAt <= currentTimestamp) {
      retryAt = currentTimestamp + retryInterval;
    }

    // Whole seconds until the alarm; used only for the log line.
    long remaining = (retryAt - currentTimestamp) / 1000;
    DebugLogger.info(logClass, "Scheduling next retry in %ds", remaining);

    // Targets InstallQueueResumeReceiver with the action that receiver declares.
    Intent retryIntent = new Intent(context.get(), InstallQueueResumeReceiver.class);
    retryIntent.setAction("com.facebook.appmanager.queuedinstall.retry");
    PendingIntent pendingRetry =
        SecurePendingIntent.newBuilder()
            .setIntent(retryIntent, context.get().getClassLoader())
            .internalScope()
            .getBroadcast(context.get(), 0, /*flags*/ 0);

    // RTC uses wall-clock time and does not wake the device. The time is stored after the alarm is
    // set, so the next call can reuse it.
    alarmManager.get().set(AlarmManager.RTC, retryAt, pendingRetry);
    setRetryTimestamp(retryAt);
  }

  public int getImportanceThreshold() {
    return preferences.get().getInt(PREFS_KEY_IMPORTANCE_THRESHOLD, DEFAULT_IMPORTANCE_THRESHOLD);
  }

  public void setImportanceThreshold(int thresholdValue) {
    // commit() writes synchronously, so the new value is stored before this returns.
    preferences.get().edit().putInt(PREFS_KEY_IMPORTANCE_THRESHOLD, thresholdValue).commit();
  }

  public long getRetryInterval() {
    return preferences.get().getLong(PREFS_KEY_RETRY_INTERVAL_MS, DEFAULT_RETRY_INTERVAL_MS);
  }

  public void setRetryInterval(long intervalMs) {
    preferences.get().edit().putLong(PREFS_KEY_RETRY_INTERVAL_MS, intervalMs).commit();
  }

  public long getRetryTimestamp() {
    // 0 means no retry was ever stored; scheduleRetry treats that as already past.
    return preferences.get().getLong(PREFS_KEY_RETRY_TIMESTAMP_MS, 0);
  }

  public void setRetryTimestamp(long timestamp) {
    preferences.get().edit().putLong(PREFS_KEY_RETRY_TIMESTAMP_MS, timestamp).commit();
  }

  // Represents Queue decisions made by shouldEnqueue
  public static class QueueDecision {
    /**
     * When queued is false, reason and message are both null; message is set only for APP_IN_USE
     * decisions.
     */
    public final boolean queued;
    public final QueuedReason reason;
    public final String message;

    private QueueDecision(boolean queued, QueuedReason reason, String message) {
      this.queued = queued;
      this.reason = reason;
      this.message = message;
    }

    private static QueueDecision notQueued() {
      return new QueueDecision(false, null, null);
    }

    private static QueueDecision queued(QueuedReason reason, String message) {
      return new QueueDecision(true, reason, message);
    }

    private static QueueDecision queuedWithReason(QueuedReason reason) {
      return queued(reason, null);
    }
  }
}
