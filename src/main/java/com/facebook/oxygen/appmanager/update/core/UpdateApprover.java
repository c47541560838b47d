/*
 * Decides whether an update may proceed, trying three sources of approval in order. First comes an
 * approval already stored in the update's snapshot, then the system approval manager, and last the
 * user. When both earlier sources return PENDING, the update is parked in WAITING_APPROVAL until
 * the user's answer comes back through onUserApprovalComplete. Every path ends in
 * onApprovalComplete, which persists the approval and sends the update to download, cancellation
 * or install failure. Each entry point does nothing once the update has reached a final state.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.approval.UpdateApprovalManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.extras.Extras;

/**
 * Update approval logic. Takes a preset, system or user approval and moves the update on
 * accordingly.
 */
public class UpdateApprover {
  private static final Class<?> logClass = UpdateApprover.class;
  private InjectionContext injectionContext;

  public UpdateApprover(InjectionContext injectionContext) {
    // Every service below (clock, approval manager, installer and download managers, utils) is
    // resolved through this wrapped context, so the context passed in must be able to supply them.
    this.injectionContext = new InjectionContext(5, injectionContext);
  }

  /**
   * Lazily builds one shared instance under the class lock. If PooledInjectionContext.obtain
   * returns null, nothing is built and the current field value is returned as is.
   */
  public static final UpdateApprover getInstance(InjectionContext injectionContext2, Object obj) {
    if (instance == null) {
      synchronized (UpdateApprover.class) {
        PooledInjectionContext acquire = PooledInjectionContext.obtain(instance, injectionContext2);
        if (acquire != null) {
          try {
            instance = new UpdateApprover(injectionContext2.getScopedInjector());
          } finally {
            acquire.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Declared volatile so that the unlocked null check in getInstance sees a fully constructed
   * object once another thread has published it.
   */
  private volatile static UpdateApprover instance;
  void startApproval(UpdateInfo update) {
    DebugLogger.debug(logClass, "startApproval: %s", update);

    if (update.isFinal()) {
      DebugLogger.debug(logClass,
          "startApproval(): Skipped. Update %d is already in final state \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // PENDING is passed as the default, so PENDING means "nothing stored yet". Any other stored
    // value, for example APPROVED, skips the system and user steps and goes straight to
    // onApprovalComplete, which starts the download.
    Approval preAdjudication = update.getSnapshot().getUserApproval(Approval.PENDING);
    if (preAdjudication != Approval.PENDING) {
      onApprovalComplete(update, preAdjudication);
    } else {
      // The system approval manager is consulted only when the snapshot held no decision. A
      // non-PENDING answer from it settles the update without asking the user.
      Approval systemAdjudication = ((UpdateApprovalManager) ServiceLocator.getInstance(1,
          BindingIds.BindingKeys.UPDATE_APPROVAL_MANAGER, injectionContext)).requestApproval(update);
      if (systemAdjudication != Approval.PENDING) {
        onApprovalComplete(update, systemAdjudication);
      } else {
        startUserApproval(update);
      }
    }
  }

  private void startUserApproval(final UpdateInfo update) {
    DebugLogger.debug(logClass, "startUserApproval: %s", update);

    if (update.isFinal()) {
      DebugLogger.debug(logClass,
          "startUserApproval(): Skipped. Update %d is already in final state \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // Only the state and its timestamp change here. The flow resumes when a caller delivers the
    // user's answer to onUserApprovalComplete.
    update.newEditor()
        .setStateAndTs(UpdateState.WAITING_APPROVAL,
            ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injectionContext)).now())
        .commit();
  }

  protected void onUserApprovalComplete(
      final UpdateInfo update, final Approval approval, Extras extras) {
    DebugLogger.debug(logClass,
        "onUserApprovalComplete: approval = %s, update = %s", approval, update);

    // The user's answer is accepted only while the update is still waiting for it. A late or
    // repeated answer that arrives after the state has moved on is dropped.
    if (update.getState() != UpdateState.WAITING_APPROVAL) {
      DebugLogger.debug(logClass,
          "onUserApprovalComplete(): Skipped. Update %d changed its state to \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // The extras are committed before the approval is processed, so later stages reading the
    // update already see them.
    update.newEditor().putAll(extras).commit();
    onApprovalComplete(update, approval);
  }

  private void onApprovalComplete(UpdateInfo update, Approval approval) {
    DebugLogger.debug(logClass,
        "onApprovalComplete: approval = %s, update = %s", approval, update);

    if (update.isFinal()) {
      DebugLogger.debug(logClass,
          "onApprovalComplete(): Skipped. Update %d is in final state \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // The approval is stored before the switch acts on it, so even a PENDING value is recorded.
    update.newEditor().setUserApproval(approval).commit();

    switch (approval) {
      case PENDING: {
        break;
      }
      case DECLINED: {
        ((UpdateInstallerManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).cancelUpdate(update, "Approval declined.");
        break;
      }
      case FAILED: {
        ((UpdateInstallerManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_USER_APPROVAL",
            "Approval was marked as failed.");
        break;
      }
      case APPROVED: {
        ((UpdateDownloadManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER,
            injectionContext)).startDownload(update);
        break;
      }
      // Covers any Approval constant not handled above. It is logged and treated as an install
      // failure, so the update does not stall.
      default:
        String errorMsg = "Unknown approval: " + approval;
        ((UpdateManagerUtils) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
            injectionContext)).logMessage(
            "UPDATE_USER_APPROVAL",
            errorMsg);
        ((UpdateInstallerManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_USER_APPROVAL",
            errorMsg);
    }
  }

}
