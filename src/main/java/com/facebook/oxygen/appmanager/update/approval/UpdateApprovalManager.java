package com.facebook.oxygen.appmanager.update.approval;

import android.content.SharedPreferences;
import android.os.Build;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.analytics.ApprovalRequestedEvents;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Central component for requesting app update approval.
 *
 * <ul>
 * <li> SILENT and USER_INITIATED policies are always approved.
 * <li> EXPLICIT_APPROVAL policy and the INSTALL flow always request approval.
 * <li> auto-approval updates request approval if auto-updates are disabled.
 * <li> otherwise auto-approve apps targeting API level 23+ on API level 23+, updates of
 * preloaded stubs, and updates without dangerous permissions; else request approval.
 * </ul>
 */
public class UpdateApprovalManager {
  /**
   * Volatile so that a fully constructed instance, once published by getInstance, is seen by
   * threads that skip the lock.
   */
  private static volatile UpdateApprovalManager instance;
  private static final Class<?> callerClass = UpdateApprovalManager.class;

  /** Reason why an update does not satisfy the auto-approval policy. Used for analytics logging. */
  public enum BlockingReason {
    /** UpdatePolicy.EXPLICIT_APPROVAL is always blocking auto-approval. */
    EXPLICIT_APPROVAL_POLICY,

    /** The install flow is always blocked for approval. */
    AUTO_APPROVAL_POLICY_WITH_INSTALL_FLOW,

    /** The update requests dangerous permissions. */
    AUTO_APPROVAL_POLICY_WITH_NEW_PERMISSIONS,

    /** Auto-updates are disabled in the preferences. */
    AUTO_APPROVAL_POLICY_WITH_DISABLED_AUTO_UPDATE,
  }

  private final Provider<UpdateInfoStore> updateStore =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE);
  private final Provider<ApprovalListenerDispatcher> approvalListenerDispatcher =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APPROVAL_LISTENER_DISPATCHER);
  private final Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> analyticsLogger;
  private final Provider<PackagePermissionResolver> permissionResolver =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_PERMISSION_RESOLVER);
  private final Provider<SharedPreferences> preferences;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<ThreadEnforcer> threadChecker;
  private InjectionContext injectionScope;

  /**
   * Double-checked lazy singleton. The unlocked null check is the fast path. If no pooled context
   * is obtained, nothing is built and the current value is returned, which may still be null.
   */
  public static final UpdateApprovalManager getInstance(InjectionContext context, Object unused) {
    if (instance == null) {
      synchronized (UpdateApprovalManager.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, context);
        if (pooledContext != null) {
          try {
            // The instance is built with the scope-aware context. The registry is popped even if
            // construction throws, and the pooled context is released after that.
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new UpdateApprovalManager(scopedContext);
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

  public UpdateApprovalManager(InjectionContext context) {
    threadChecker = InjectorRegistry.getLazy(BindingIds.BindingKeys.THREAD_ENFORCER, injectionScope);
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    preferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionScope);
    packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionScope);
    injectionScope = new InjectionContext(0, context);
  }

  /**
   * Returns true is the update is actively waiting for user approval.
   */
  boolean isWaitingApproval(UpdateInfo updateInfo) {
    return updateInfo.getState() == UpdateInfoContract.UpdateState.WAITING_APPROVAL;
  }

  /**
   * Requests for update approval.
   *
   * @return Approval state, either APPROVED or PENDING. If PENDING, the approval listeners are
   *         notified.
   */
  public UpdateInfoContract.Approval requestApproval(final UpdateInfo initialUpdateInfo) {
    // Must run off the main thread because the decision reads preferences and package and
    // permission data.
    threadChecker.get().assertNotMainThread();
    DebugLogger.debug(callerClass, "requestApproval(): %s", initialUpdateInfo);
    // Listeners are notified only for PENDING, after the decision is final. An approved update
    // never reaches them.
    UpdateInfoContract.Approval result = computeApproval(initialUpdateInfo);
    if (result == UpdateInfoContract.Approval.PENDING) {
      approvalListenerDispatcher.get().notifyListeners(initialUpdateInfo);
    }

    DebugLogger.debug(callerClass, "requestApproval(): approval %s", result);
    return result;
  }

  /**
   * Every check returns, so an earlier rule wins over a later one. For example, a SILENT policy in
   * the INSTALL flow is approved, because the policy check comes before the flow check.
   */
  private UpdateInfoContract.Approval computeApproval(final UpdateInfo initialUpdateInfo) {
    threadChecker.get().assertNotMainThread();

    // pre-approve the flow if it matches a given policy
    UpdateInfoContract.Flow flow = initialUpdateInfo.getFlow();
    UpdateInfoContract.Policy policy = initialUpdateInfo.getPolicy();
    // Approved without logging and without reading any preference or package state.
    if (policy == UpdateInfoContract.Policy.SILENT
        || policy == UpdateInfoContract.Policy.USER_INITIATED) {
      return UpdateInfoContract.Approval.APPROVED;
    }

    // explicit-approval-policy: always requires explicit approval.
    if (policy == UpdateInfoContract.Policy.EXPLICIT_APPROVAL) {
      logBlockingReason(initialUpdateInfo, BlockingReason.EXPLICIT_APPROVAL_POLICY);
      return UpdateInfoContract.Approval.PENDING;
    }

    // install flows always require approval
    if (flow == UpdateInfoContract.Flow.INSTALL) {
      logBlockingReason(initialUpdateInfo, BlockingReason.AUTO_APPROVAL_POLICY_WITH_INSTALL_FLOW);
      return UpdateInfoContract.Approval.PENDING;
    }

    // Defaults to true, so auto-updates count as enabled until the preference is written.
    boolean isAutoUpdatePrefEnabled =
        preferences.get().getBoolean("/oxygen/app_manager/auto_updates_pref", true);
    // Blocks only when all four conditions hold. Otherwise it falls through to the checks below,
    // which ignore the preference.
    if (flow == UpdateInfoContract.Flow.UPDATE
        && policy == UpdateInfoContract.Policy.AUTO_APPROVAL
        && initialUpdateInfo.getSnapshot().isAutoUpdate()
        && !isAutoUpdatePrefEnabled) {
      // auto-update:
      //    block for approval if auto-update is disabled in the preferences, independently of
      //    the requested permissions.
      logBlockingReason(
          initialUpdateInfo, BlockingReason.AUTO_APPROVAL_POLICY_WITH_DISABLED_AUTO_UPDATE);
      return UpdateInfoContract.Approval.PENDING;
    }

    // the app targets API level 23+ and the device runs API level 23+
    if (initialUpdateInfo.getSnapshot().getReleaseTargetSdk(0) >= 23
        && Build.VERSION.SDK_INT >= 23) {
      // An unknown target SDK defaults to 0 and never passes. This path approves even when
      // dangerous permissions are requested, since on API 23+ they are granted at runtime.
      return UpdateInfoContract.Approval.APPROVED;
    }

    // update of a preloaded stub that is not marked as a pre-installed app
    if (flow == UpdateInfoContract.Flow.UPDATE
        && !initialUpdateInfo.getSnapshot().isStubUpdate()
        && packageEnumerator.get().isPreloadedStub(initialUpdateInfo.getPackageName())) {
      // Updates of preloaded stubs are approved before any permission is looked at.
      return UpdateInfoContract.Approval.APPROVED;
    }

    // block if any of the permissions are dangerous, allow otherwise.
    Set<String> newPermissions =
        permissionResolver.get().getPermissionsForUpdate(initialUpdateInfo);
    final Set<String> dangerousPermissions =
        permissionResolver.get().filterDangerousPermissions(newPermissions);
    // An empty permission set, or one where no permission is known and dangerous, is approved.
    if (dangerousPermissions.isEmpty()) {
      return UpdateInfoContract.Approval.APPROVED;
    }
    logBlockingReasonWithPermissions(
        initialUpdateInfo,
        BlockingReason.AUTO_APPROVAL_POLICY_WITH_NEW_PERMISSIONS,
        dangerousPermissions);
    return UpdateInfoContract.Approval.PENDING;
  }

  /**
   * Returns absent both when the ID is unknown and when the update is in any state other than
   * WAITING_APPROVAL.
   */
  public Optional<UpdateInfo> getWaitingUpdate(long updateId) {
    Optional<UpdateInfo> update = updateStore.get().get(updateId);
    if (!update.isPresent()) {
      return Optional.absent();
    }
    return isWaitingApproval(update.get()) ? update : Optional.<UpdateInfo>absent();
  }

  /**
   * With an empty set, no permission list is added to the event.
   */
  private void logBlockingReason(UpdateInfo update, BlockingReason reason) {
    logBlockingReasonWithPermissions(update, reason, ImmutableSet.<String>of());
  }

  private void logBlockingReasonWithPermissions(
      UpdateInfo update, BlockingReason reason, Set<String> permissions) {
    EventBuilder analytics =
        analyticsLogger.get().log(ApprovalRequestedEvents.approvalRequestedEvent);
    // Unsampled events return before any field of the update is read.
    if (!analytics.isSampled()) {
      return;
    }
    analytics.addParam("package_name", update.getPackageName());
    analytics.addParam("app_version", update.getRevision());
    analytics.addParam("update_flow", update.getFlow().name());
    analytics.addParam("update_policy", update.getPolicy().name());
    analytics.addParam("reason", reason.name());
    if (!permissions.isEmpty()) {
      StatsListBuilder list = analytics.getParams().addList("blocking_permisssions");
      for (String permission : permissions) {
        list.add(permission);
      }
    }

    analytics.log();
  }
}
