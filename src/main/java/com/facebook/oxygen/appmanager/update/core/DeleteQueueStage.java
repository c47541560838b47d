package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.appmanager.update.core.stage.QueuedStage;
import com.facebook.oxygen.appmanager.update.core.stage.Stage;
import com.facebook.oxygen.appmanager.update.core.stage.result.EnqueueResult;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

import java.util.Iterator;

/**
 * The stage that decides whether to enqueue a delete request.
 *
 * <p>Only delete requests that do not use the Tritium installer are considered. Such a request is
 * queued when either of the following conditions is true:
 *
 * <p>1. {@link #isAnotherOperationInProgress()} returns true.
 *
 * <p>2. {@link #isAppInUse(String)} returns true.
 *
 * <p>In all other cases we proceed immediately without going through the queue.
 *
 * <p>{@link #PREF_QUEUE_IMPORTANCE_THRESHOLD} integer key to indicate the importance threshold
 * which dictates whether the package is highly "in used" or not. Default value is 200.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeleteQueueStage extends QueuedStage<DeleteQueueStage.DeleteQueueReason> {

  /**
   * Volatile so the unlocked null check in getInstance sees a fully built instance once another
   * thread has published it.
   */
  private static volatile DeleteQueueStage instance;

  private InjectionContext injector;

  // Lazily creates the single instance within the injector's scope.
  public static final DeleteQueueStage getInstance(InjectionContext parentInjector, Object ignored) {
    if (instance == null) {
      synchronized (DeleteQueueStage.class) {
        // If no scope is returned, no instance is built and getInstance returns whatever the field
        // currently holds, possibly null.
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, parentInjector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = parentInjector.getApplicationInjector();
            instance =
                new DeleteQueueStage(
                    applicationInjector,
                    ContextProviders.getApplicationContext(applicationInjector));
          } finally {
            // Exits the scope even when construction throws, so the pooled context is not left
            // entered.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public DeleteQueueStage(InjectionContext unused, Context context) {
    super(context, UpdateInfoContract.Queue.DELETE);
    injector = new InjectionContext(4, unused);
  }

  @Override
  protected Stage getNextStage(UpdateInfo updateInfo) {
    return (DeleteVerifyStage)
        ServiceLocator.getInstance(0, BindingIds.BindingKeys.DELETE_VERIFY_STAGE, injector);
  }

  /**
   * Checks run in a fixed order, and the first match decides. Non-delete flows and
   * Tritium-installer deletes always bypass the queue. The other-operation check comes before the
   * in-use check, so OTHER_OPERATION_IN_PROGRESS is the recorded reason when both hold.
   */
  @Override
  protected EnqueueResult<DeleteQueueReason> shouldEnqueue2(UpdateInfo updateInfo) {
    DebugLogger.debug(TAG, "shouldEnqueue(): update %d", updateInfo.getUpdateId());

    if (updateInfo.getFlow() != UpdateInfoContract.Flow.DELETE) {
      DebugLogger.debug(
          TAG, "decision: skip queue - only delete requests are supported", updateInfo.getUpdateId());
      // we are only interested in delete requests
      return EnqueueResult.skipped();
    }

    // Passing null means a missing installer API cannot equal TRITIUM, so such a delete goes on to
    // the queue checks.
    if (updateInfo.getSnapshot().getInstallerApi(null) == UpdateInfoContract.UseInstallerApi.TRITIUM) {
      DebugLogger.debug(
          TAG,
          "decision: skip queue - only FPP installer is supported",
          updateInfo.getUpdateId());

      return EnqueueResult.skipped();
    }

    // Any single verifying, deleting or installing update is enough to queue this delete.
    if (isAnotherOperationInProgress()) {
      DebugLogger.debug(
          TAG, "decision: enqueue - another operation in progress", updateInfo.getUpdateId());
      return EnqueueResult.enqueued(DeleteQueueReason.OTHER_OPERATION_IN_PROGRESS);
    }

    // Reached only when nothing else is in progress. The app's own process importance then
    // decides.
    if (isAppInUse(updateInfo.getPackageName())) {
      DebugLogger.debug(TAG, "decision: enqueue - app in use", updateInfo.getUpdateId());
      return EnqueueResult.enqueued(DeleteQueueReason.APP_IN_USE);
    }

    DebugLogger.debug(TAG, "decision: skip queue - app not in use", updateInfo.getUpdateId());
    return EnqueueResult.skipped();
  }

  public enum DeleteQueueReason {
    /** Another update is currently verifying, deleting or installing. */
    OTHER_OPERATION_IN_PROGRESS,
    /** The package's process importance is at or below the configured threshold. */
    APP_IN_USE
  }

  /**
   * @return {@code true} if any update is currently verifying, deleting or installing.
   */
  private boolean isAnotherOperationInProgress() {
    // Scans every stored update and stops at the first one in an active state. An empty store
    // yields false.
    Iterator<UpdateInfo> updates =
        ((UpdateInfoStore)
                ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .getAll()
            .iterator();
    while (updates.hasNext()) {
      UpdateInfo update = updates.next();
      UpdateInfoContract.UpdateState updateState = update.getState();

      // Only these three states count as in progress. Every other state is skipped.
      if (updateState != UpdateInfoContract.UpdateState.VERIFYING
          && updateState != UpdateInfoContract.UpdateState.DELETING
          && updateState != UpdateInfoContract.UpdateState.INSTALLING) {
        continue;
      }
      DebugLogger.debug(
              TAG,
              "Update %d is currently in %s state",
              update.getUpdateId(),
              updateState.name());

      return true;
    }

    DebugLogger.debug(TAG, "No delete request in currently in progress");
    return false;
  }

  /**
   * Lower importance values count as more in use. A value equal to the threshold also counts. For
   * example, with the default threshold of 200, importance 200 means in use and 201 means not in
   * use.
   */
  private boolean isAppInUse(String packageName) {
    int processImportanceThreshold = getImportanceThreshold();
    ProcessImportanceResolver resolver =
        (ProcessImportanceResolver)
            ServiceLocator.getInstance(
                1, BindingIds.BindingKeys.PROCESS_IMPORTANCE_RESOLVER, injector);
    int processImportance = resolver.getImportance(packageName);

    boolean usingThePackage = processImportance <= processImportanceThreshold;
    DebugLogger.verbose(
        TAG,
        "Package %s %s (process importance: %d, threshold: %d)",
        packageName,
        usingThePackage ? "in use" : "not in use",
        processImportance,
        processImportanceThreshold);

    return usingThePackage;
  }

  /**
   * @return importance threshold which dictates whether the package is highly "in used" or not. See
   *     {@link #isAppInUse(String)}.
   */
  public int getImportanceThreshold() {
    final SharedPreferences prefs =
        (SharedPreferences)
            ServiceLocator.getInstance(
                2, BindingIds.BindingKeys.SHARED_PREFERENCES, injector);
    // Falls back to 200 when the preference has never been written. The value is read fresh on
    // every call, so a change takes effect on the next decision.
    return prefs.getInt(PREF_QUEUE_IMPORTANCE_THRESHOLD, DEFAULT_QUEUE_IMPORTANCE_THRESHOLD);
  }

  private static final String PREF_QUEUE_IMPORTANCE_THRESHOLD =
      "/oxygen/app_manager/queued_delete/importance_threshold";

  private static final int DEFAULT_QUEUE_IMPORTANCE_THRESHOLD = 200;

  private static final Class<?> TAG = DeleteQueueStage.class;
}
