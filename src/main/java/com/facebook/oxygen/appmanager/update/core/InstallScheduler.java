/*
 * Decides when a module update moves from the install queue to verification. enqueueInstall2 marks
 * a non-final update as QUEUED_INSTALL and tries to start it at once, while startQueuedInstalls
 * rescans the store for every update still in that state. For each one, startQueuedInstall2 either
 * sends it straight to UpdateVerifier or, when InstallQueueManager says it should wait, records
 * the reason and postpones it unless the call is forced or the update is immediate. The state must
 * be committed as QUEUED_INSTALL before startQueuedInstall2 runs, because that method skips every
 * other state.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;

import java.util.Iterator;

public class InstallScheduler {
  private static final Class<?> logTag;
  /**
   * Lazily created singleton; volatile for the double-checked null test in getInstance.
   */
  private static volatile InstallScheduler sInstance;
  private InjectionContext injector;

  static {
    logTag = InstallScheduler.class;
  }

  /**
   * Accessors
   */

  public static final InstallScheduler getInstance(final InjectionContext injectorLike,
      final Object staticInitIgnored) {
    if (InstallScheduler.sInstance == null) {
      synchronized (InstallScheduler.class) {
        // Construction only happens when a pooled injection context is obtained, and that context
        // is released in finally.
        final PooledInjectionContext pooledApC = PooledInjectionContext.obtain(
            InstallScheduler.sInstance, injectorLike);
        InjectionContext injectorLike2;
        if (pooledApC != null) {
          try {
            injectorLike2 = injectorLike.getApplicationInjector();
            InstallScheduler.sInstance = new InstallScheduler(injectorLike2);
          } finally {
            pooledApC.release();
          }
        }
      }
    }
    return InstallScheduler.sInstance;
  }

  public InstallScheduler(final InjectionContext injectorLike) {
    this.injector = new InjectionContext(3, injectorLike);
  }

  /**
   * Public interface
   */

  void enqueueInstall2(final UpdateInfo update) {
    DebugLogger.debug(InstallScheduler.logTag, "enqueueInstall: %s", update);
    // Final updates are left untouched, so a finished update is never put back into the queue.
    if (update.isFinal()) {
      DebugLogger
          .debug(InstallScheduler.logTag, "enqueueInstall(): Skipped. Update %d is already in final state \"%s\".",
              update.getUpdateId(), update.getState());
      return;
    }
    // The state is committed first because startQueuedInstall2 returns early for anything not in
    // QUEUED_INSTALL. The force flag is false here, so the queue rules apply.
    update.newEditor().setState(UpdateInfoContract.UpdateState.QUEUED_INSTALL).commit();
    this.startQueuedInstall2(update, false);
  }

  /**
   * Internal implementation
   */
  protected void startQueuedInstalls(final boolean force) {
    final UpdateInfoStore store = (UpdateInfoStore) ServiceLocator.getInstance(0,
            BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injector);
    // Walks every stored update and passes on only those still in QUEUED_INSTALL, all with the
    // same force flag.
    final Iterator<UpdateInfo> i = store.getAll().iterator();
    while (i.hasNext()) {
      final UpdateInfo update = i.next();
      if (update.getState() == UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
        this.startQueuedInstall2(update, force);
      }
    }
  }

  protected void startQueuedInstall2(final UpdateInfo update, final boolean forceInstall) {
    DebugLogger.debug(InstallScheduler.logTag, "startQueuedInstall: %s", update);
    // Skips updates that have already moved on, such as those already verifying.
    if (update.getState() != UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
      DebugLogger.debug(InstallScheduler.logTag,
          "startQueuedInstall(): Skipped. Update %d is not in QUEUED_INSTALL state \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // A snapshot that opts out of the install queue goes to verification without consulting the
    // queue manager or recording a reason.
    if (update.getSnapshot().shouldSkipInstallQueue()) {
      ((UpdateVerifier) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_VERIFIER, this.injector))
          .startVerification(update);
      return;
    }

    final InstallQueueManager queueManager = (InstallQueueManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER, this.injector);
    final InstallQueueManager.QueueDecision decision = queueManager.shouldEnqueue3(update);
    // When the queue manager does not hold the update back, verification starts directly and no
    // queue reason is recorded.
    if (!decision.queued) {
      final UpdateVerifier verifier = (UpdateVerifier) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_VERIFIER, this.injector);
      verifier.startVerification(update);
    } else {
      // The queue reason and message are stored even if the install goes ahead below; a null
      // reason is stored as null rather than as an enum name.
      update.newEditor()
          .setInstallQueuedReason((decision.reason != null) ? decision.reason.name() : null)
          .setInstallQueuedDescr(decision.message)
          .commit();
      // Postpones only when the call is not forced and the update is not immediate. For example,
      // with force false and isImmediate false, onInstallPostponed2 is called and the method
      // returns, leaving the state as QUEUED_INSTALL so a later startQueuedInstalls(true) picks
      // the update up again.
      if (!forceInstall && !update.getSnapshot().isImmediate()) {
        queueManager.onInstallPostponed2(update, decision.reason);
        DebugLogger.debug(InstallScheduler.logTag, "Install postponed for %d: %s, %s",
            update.getUpdateId(), decision.reason, decision.message);
        return;
      }
      // Records that the queue was overridden before verification starts.
      update.newEditor().setSkippedInstallQueue(true).commit();

      final UpdateVerifier verifier2 = (UpdateVerifier) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_VERIFIER, this.injector);
      verifier2.startVerification(update);
    }
  }
}
