package com.facebook.oxygen.common.jobqueue;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.flags.FeatureFlags;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.common.app.AppVersion;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Provides an interface to create and serialize platform jobs.
 *
 * To participate in this interface a component should extend {@link JobWorker}.
 * The interface provides pending work creation serialization, verification, and dispatch.
 *
 * Also see {@link JobQueueService} and {@link JobQueueReceiver} for details.
 *
 */
public class JobQueueManager {

  /**
   * Volatile so that the unsynchronized null check in getInstance sees a fully built instance.
   */
  private static volatile JobQueueManager instance;

  private final Provider<Context> context;
  private final Set<WorkerInfo> workers;
  private final Provider<AppVersion> versionProvider;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<IntentLogger> debugLogger;
  private InjectionContext injectionScope;

  /**
   * Returns the singleton instance, creating it within the application injector scope.
   */
  public static final JobQueueManager getInstance(InjectionContext injector, Object ignored) {
    // Double-checked locking. When the guard is not acquired, nothing is built and the current
    // instance, possibly still null, is returned.
    if (instance == null) {
      synchronized (JobQueueManager.class) {
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            try {
              // The constructor runs inside the application injector's scope, and exitScope runs
              // even if it throws.
              InjectorRegistry.enterScope(appInjector);
              instance = new JobQueueManager(appInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Constructor call.
   * @param injector Injection context.
   */
  public JobQueueManager(InjectionContext injector) {
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionScope);
    this.workers = (Set<WorkerInfo>) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.WORKER_INFOS, injectionScope);
    this.versionProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_VERSION, injectionScope);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    this.debugLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER, injectionScope);
    this.injectionScope = new InjectionContext(0, injector);
  }

  /**
   * @return A pending intent that the specified worker can execute on the background.
   */
  @SuppressLint("WrongConstant")
  PendingIntent createPendingWork2(String workerId, Intent workIntent, int securityFlags) {
    // Only log the intent's contents when verbose logging is enabled.
    if (DebugLogger.isLoggable(Log.VERBOSE)) {
      debugLogger.get().logIntent(
          JobQueueManager.class.getSimpleName(),
          workIntent,
          "createPendingWork(): %s",
          workerId);
    } else {
      DebugLogger.verbose(
          JobQueueManager.class.getSimpleName(),
          "createPendingWork(): %s",
          workerId);
    }

    // Clone the work intent just in case the caller modifies it while it's being processed.
    workIntent = new Intent(workIntent);

    // Validate the pending intent.
    if (workIntent.getComponent() != null) {
      // Explicit components are only reported, not rejected. The component is overwritten with
      // JobQueueReceiver below.
      errorReporter.get().logSoft(
          "JobQueueManager_PENDING_INTENT_EXPLICIT_COMPONENT",
          workIntent.getComponent().toString());
    }

    // Not rejected: the caller's value is replaced by the confidential box further down.
    if (workIntent.hasExtra("pending_intent_bundle")) {
      // "pending_intent_bundle" is a magic word in receiver, overriding it here breaks the flow.
      errorReporter.get().logSoft(
          "JobQueueManager_PENDING_INTENT_EXTRA_CONFLICT",
          "Conflicting extra.");
    }

    // Target to our internal broadcast receiver to be able to verify work intent.
    workIntent.setComponent(new ComponentName(context.get(), JobQueueReceiver.class));
    // The package is set as well as the component, so the broadcast can only go to this app.
    workIntent.setPackage(context.get().getPackageName());

    // The work intent has to be unique.
    workIntent.addCategory("worker-id:" + workerId);

    // The token is a broadcast PendingIntent created by this app. enqueuePendingWork2 checks the
    // creator uid that it reports. With no extras, request code 0 and FLAG_UPDATE_CURRENT, every
    // call resolves to the same token.
    final PendingIntent authToken = SecurePendingIntent.newBuilder()
        .setIntent(new Intent(context.get(), JobQueueReceiver.class), context.get().getClassLoader())
        .getBroadcast(context.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT);

    // Store extra details in a confidential box.
    // The box now contains:
    // * The version code of the originating process -- for version checks.
    // * The worker id -- for worker dispatch.
    // * The auth token -- for origin verification.
    final Bundle confidentialBox = new Bundle();
    confidentialBox.putInt("origin_version_code", versionProvider.get().getVersionCode());
    confidentialBox.putString("worker_id", workerId);
    confidentialBox.putParcelable("auth_token", authToken);
    workIntent.putExtra("pending_intent_bundle", confidentialBox);

    // The request code is always 0. Since PendingIntents match on action, data, type, component
    // and categories but not extras, the worker-id category is what keeps different workers apart.
    // Two calls for the same worker with otherwise equal intents get the same PendingIntent, and
    // securityFlags decide whether its extras are replaced.
    return SecurePendingIntent.newBuilder()
        .setIntent(workIntent, context.get().getClassLoader())
        .internalScope()
        .getBroadcast(
            context.get(),
            0,  // Request code.
            securityFlags);
  }

  /**
   * Called by the broadcast receiver to provide a job dispatch hook.
   */
  void enqueuePendingWork2(Intent intent) {
    // Only log the intent's contents when verbose logging is enabled.
    if (DebugLogger.isLoggable(Log.VERBOSE)) {
      debugLogger.get().logIntent(
          JobQueueManager.class.getSimpleName(),
          intent,
          "enqueuePendingWork()");
    } else {
      DebugLogger.verbose(
          JobQueueManager.class.getSimpleName(),
          "enqueuePendingWork()");
    }

    // Pick up the auth token from the bundle.
    Bundle confidentialBox = intent.getParcelableExtra("pending_intent_bundle");
    // Every failed check below logs a warning and drops the work. Nothing is thrown back to the
    // receiver.
    if (confidentialBox == null) {
      errorReporter.get().logWarning(
          "JobQueueManager_PENDING_WORK_BUNDLE_MISSING",
          "Bundle is null.");
      return;
    }
    PendingIntent authToken = confidentialBox.getParcelable("auth_token");

    if (authToken == null) {
      errorReporter.get().logWarning(
          "JobQueueManager_PENDING_WORK_AUTH_TOKEN_MISSING",
          "Auth token is null.");
      return;
    }
    // Only a token created under this app's uid is accepted. Work carrying a token made by another
    // app is dropped.
    if (authToken.getCreatorUid() != Process.myUid()) {
      // The auth token was not created by the current uid.
      final String msg = StringUtils.format(
          "Token creator: %s, %d. Our uid: %d",
          authToken.getCreatorPackage(),
          authToken.getCreatorUid(),
          Process.myUid());
      errorReporter.get().logWarning(
          "JobQueueManager_PENDING_WORK_AUTH_TOKEN_INVALID",
          msg);

      return;
    }

    // Pick up the worker id from bundle.
    String workerId = confidentialBox.getString("worker_id");
    if (Strings.isNullOrEmpty(workerId)) {
      errorReporter.get().logWarning(
          "JobQueueManager_MISSING_WORKER",
          "Null worker id.");
      return;
    }

    // Remove all intent noise, we picked up everything.
    intent.removeExtra("pending_intent_bundle");

    // Run the job on the background.
    enqueueWork2(workerId, intent);
  }

  /**
   * Enqueue's a work on the background thread by executing {@link JobQueueService}.
   *
   */
  void enqueueWork2(String workerId, Intent workIntent) {
    // Only log the intent's contents when verbose logging is enabled.
    if (DebugLogger.isLoggable(Log.VERBOSE)) {
      debugLogger.get().logIntent(
          JobQueueManager.class.getSimpleName(),
          workIntent,
          "enqueueWork(): %s",
          workerId);
    } else {
      DebugLogger.verbose(
          JobQueueManager.class.getSimpleName(),
          "enqueueWork(): %s",
          workerId);
    }

    // When the flag is on, this check runs on every enqueue. It only logs; lookups still take the
    // first match in iteration order.
    if (FeatureFlags.isEnabled()) {
      checkWorkerIdCollisions();
    }

    // Unregistered ids are dropped here, so nothing is scheduled that runWork could not dispatch.
    if (findWorkerInfo(workerId) == null) {
      errorReporter.get().logSoft(
          "JobQueueManager_MISSING_WORKER",
          "Worker was not registered: " + workerId);
      return;
    }

    // Use a wrapper intent to get the worker id to the JobQueueService so
    // it figure out the right worker implementation to dispatch the actual work
    final Intent wrapperIntent = new Intent();
    // The worker id travels as the action, and runWork reads it back from there. All workers share
    // the JOB_QUEUE_DEFAULT job id, so JobIntentService runs them from one queue, one item at a
    // time.
    wrapperIntent.setAction(workerId);

    // Wrap the work intent.
    wrapperIntent.putExtra("work_intent", workIntent);

    // The version here is picked up as the version code of the process that enqueued us.
    wrapperIntent.putExtra("origin_version_code", versionProvider.get().getVersionCode());

    // Now enqueue the work.
    JobIntentService.enqueueWork(
        context.get(),
        JobQueueService.class,
        JobSchedulerId.JOB_QUEUE_DEFAULT.jobId(),
        wrapperIntent);
  }

  /**
   * Called by the job queue service to provide a job execution hook.
   */
  void dispatchWork(Intent wrapperIntent) {
    // Catches Throwable so that a crashing worker is logged together with its wrapper intent
    // instead of escaping to the service.
    try {
      runWork(wrapperIntent);
    } catch (Throwable t) {
      errorReporter.get().logError(
          "JobQueueManager_CRASHED_WORKER",
          "Crashed when executing: " + wrapperIntent,
          t);
    }
  }

  /**
   * Where the work intent is dispatched.
   */
  private void runWork(Intent wrapperIntent) {
    Intent workIntent = wrapperIntent.getParcelableExtra("work_intent");
    String workerId = wrapperIntent.getAction();

    // Looked up again at run time, because only the id and the intent are carried through the
    // queue.
    JobWorker worker = findWorker(workerId);

    if (worker == null) {
      errorReporter.get().logWarning(
          "JobQueueManager_MISSING_WORKER",
          "Worker was not registered: " + workerId);
      return;
    }

    // Only log the intent's contents when verbose logging is enabled.
    if (DebugLogger.isLoggable(Log.VERBOSE)) {
      debugLogger.get().logIntent(
          JobQueueManager.class.getSimpleName(),
          workIntent,
          "Dispatching work to %s (%s)",
          worker.getWorkerId(),
          worker.getClass());
    } else {
      DebugLogger.verbose(
          JobQueueManager.class.getSimpleName(),
          "Dispatching work for %s",
          workerId);
    }

    // Send the work to the actual worker.
    worker.handleWork(workIntent);
  }

  /**
   * Linear scan. Returns the first match in set iteration order, or null if none matches.
   */
  private WorkerInfo findWorkerInfo(String workerId) {
    for (WorkerInfo workerInfo : workers) {
      if (Objects.equals(workerInfo.getWorkerId(), workerId)) {
        return workerInfo;
      }
    }

    return null;
  }

  private JobWorker findWorker(String workerId) {
    WorkerInfo workerInfo = findWorkerInfo(workerId);
    if (workerInfo == null) {
      return null;
    }

    // A worker whose own id differs from the registered id is reported, but it still runs.
    JobWorker worker = workerInfo.getWorkerProvider().get();
    if (!Objects.equals(worker.getWorkerId(), workerInfo.getWorkerId())) {
      errorReporter.get().logSoft(
          "JobQueueManager_WORKER_ID_MISMATCH",
          StringUtils.format(
              "Mismatch! Work info id: %s, worker id: %s, worker class: %s",
              workerInfo.getWorkerId(),
              worker.getWorkerId(),
              worker.getClass()));
    }

    return worker;
  }

  // Check worker ids collisions.
  private void checkWorkerIdCollisions() {
    // Maps each id to its first info and reports every later duplicate. Building the message calls
    // get() on both providers to read the class names.
    final Map<String, WorkerInfo> knownWorkers = new HashMap<>();
    for (final WorkerInfo workerInfo : workers) {
      WorkerInfo knownWorker = knownWorkers.get(workerInfo.getWorkerId());
      if (knownWorker != null) {
        final String message = StringUtils.format(
            "Two workers are using same worker id %s: [%s, %s]",
            workerInfo.getWorkerId(),
            workerInfo.getWorkerProvider().get().getClass().getName(),
            knownWorker.getWorkerProvider().get().getClass().getName());
        errorReporter.get().logSoft("JobQueueManager_WORKER_ID_COLLISION", message);
      } else {
        knownWorkers.put(workerInfo.getWorkerId(), workerInfo);
      }
    }
  }
}
