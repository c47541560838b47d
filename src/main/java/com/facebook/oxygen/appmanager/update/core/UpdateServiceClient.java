package com.facebook.oxygen.appmanager.update.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Queue;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListenerDispatcher;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Set;

/**
 * UpdateServiceClient
 *
 * <p>Responsible for encapsulating / delegating the high level / system / top level management
 * of the {@link UpdateService} service as well as managing the listeners.
 */
public class UpdateServiceClient {

  private static volatile UpdateServiceClient instance;
  private InjectionContext injector;

  /**
   * Lazily creates the shared instance. The volatile field lets the unlocked null check see a
   * fully built object, and creation happens under the class lock.
   */
  public static final UpdateServiceClient getInstance(
      InjectionContext injectionContext, Object unused) {
    if (instance == null) {
      synchronized (UpdateServiceClient.class) {
        PooledInjectionContext pool$initializations =
            PooledInjectionContext.obtain(instance, injectionContext);
        // A new instance is built only when obtain hands back a pooled context. Otherwise the
        // current field value is returned, and that value can still be null.
        if (pool$initializations != null) {
          try {
            // The singleton is built from the application injector, not from the injector passed
            // in.
            InjectionContext injectionContext2 = injectionContext.getApplicationInjector();
            instance = new UpdateServiceClient(injectionContext2);
          } finally {
            // Released in finally so the pooled context is returned even when the constructor
            // throws.
            pool$initializations.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateServiceClient(InjectionContext injectionContext) {
    this.injector = new InjectionContext(5, injectionContext);
  }

  /** Enqueues intents as work for {@link UpdateService}. */
  public static class UpdateJobLauncher {
    public static final UpdateJobLauncher getInstance(
        InjectionContext injectionContext, Object unused) {
      return new UpdateJobLauncher();
    }

    public void startUpdateJob(Context context, Intent intent) {
      // All work for UpdateService uses this single job id. JobIntentService expects one id per
      // service class.
      JobIntentService.enqueueWork(
          context, UpdateService.class, JobSchedulerId.UPDATE_MANAGER.jobId(), intent);
    }
  }

  /** Adds the given listener. */
  public void addListener(UpdateInfoListener listener) {
    ((UpdateInfoListenerDispatcher)
            ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER, injector))
        .addListener(listener);
  }

  /** Removes the given listener. */
  public void removeListener(UpdateInfoListener listener) {
    ((UpdateInfoListenerDispatcher)
            ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER, injector))
        .removeListener(listener);
  }

  ListenableFuture<Void> sendDeleteCallback(long updateId, int errorCode, String errorMessage) {
    // errorMessage is not checked and may be null. The callback is queued through the same path as
    // the public requests.
    Intent intent = createIntent("delete_callback");
    intent.putExtra("update_id", updateId);
    intent.putExtra("error_code", errorCode);
    intent.putExtra("error_message", errorMessage);
    return enqueueIntent(intent);
  }

  ListenableFuture<Void> sendInstallCallback(long updateId, int errorCode, String errorMessage) {
    Intent intent = createIntent("install_callback");
    intent.putExtra("update_id", updateId);
    intent.putExtra("error_code", errorCode);
    intent.putExtra("error_message", errorMessage);
    return enqueueIntent(intent);
  }

  ListenableFuture<Void> sendDownloadComplete(long downloadId) {
    Intent intent = createIntent("download_complete");
    intent.putExtra("download_id", downloadId);
    return enqueueIntent(intent);
  }

  ListenableFuture<Void> sendMultifileDownloadComplete(long multifileDownloadId) {
    Intent intent = createIntent("multifile_download_complete");
    intent.putExtra("multifile_download_id", multifileDownloadId);
    return enqueueIntent(intent);
  }

  public ListenableFuture<Void> sendMyPackageUpdated() {
    return enqueueIntent(createIntent("my_package_updated"));
  }

  public ListenableFuture<Void> sendPackageEvent(String packageName) {
    Intent intent = createIntent("package_event");
    intent.putExtra("package_name", packageName);
    return enqueueIntent(intent);
  }

  ListenableFuture<Void> runPendingTasks() {
    return enqueueIntent(createIntent("run_pending_tasks"));
  }

  public ListenableFuture<Void> startQueuedDownload(long queuedId) {
    Intent intent = createIntent("start_queued_download");
    // The queued id travels under the same update_id key that the other per-update operations use.
    intent.putExtra("update_id", queuedId);
    return enqueueIntent(intent);
  }

  /** Starts the queued install of the update; force starts it even when the install queue holds it. */
  public ListenableFuture<Void> startQueuedInstall(long updateId, boolean force) {
    Intent intent = createIntent("start_queued_install");
    intent.putExtra("update_id", updateId);
    intent.putExtra("force", force);
    return enqueueIntent(intent);
  }

  public ListenableFuture<Void> startAllQueuedInstalls(boolean force) {
    Intent intent = createIntent("start_all_queued_installs");
    intent.putExtra("force", force);
    return enqueueIntent(intent);
  }

  public ListenableFuture<Void> retryAllQueuedRequests(Queue queue, boolean force) {
    Intent intent = createIntent("retry_all_queued_requests");
    // Sent as an int for the same reason as the enums below; the service must decode it with the
    // same encoding.
    intent.putExtra("queue", queue.asInt());
    intent.putExtra("force", force);
    return enqueueIntent(intent);
  }

  private Intent createIntent(String action) {
    Preconditions.checkNotNull(action);
    // The explicit component sends the intent only to UpdateService. The action set below selects
    // the operation, and the extras keys must match what the service reads for that action.
    Intent intent =
        new Intent(
            (Context)
                ServiceLocator.getInstance(
                    0, ContextProviders.ContextResources.secondResourceId, injector),
            UpdateService.class);
    intent.setAction(action);
    return intent;
  }

  /** Registers the intent for a result and enqueues it as work for {@link UpdateService}. */
  private <T> ListenableFuture<T> enqueueIntent(Intent intent) {
    Preconditions.checkNotNull(intent);
    // The intent is registered for a result before the job is started, so the returned future
    // already exists when UpdateService can pick up the work. Both steps use the same Intent
    // object.
    ListenableFuture<T> promise =
        ((ServiceFutureManager) (ServiceLocator.getInstance(4, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)))
            .<T>enqueue(intent);
    ((UpdateJobLauncher) (ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_JOB_LAUNCHER, injector)))
        .startUpdateJob(
            (Context)
                (ServiceLocator.getInstance(
                    0, ContextProviders.ContextResources.secondResourceId, injector)),
            intent);
    return promise;
  }

  /** Check for updates for all registered packages. */
  public ListenableFuture<Set<UpdateInfo>> checkUpdates() {
    return enqueueIntent(createIntent("check_updates"));
  }

  /** Asks to update the specified package. */
  public ListenableFuture<UpdateInfo> updatePackage(
      String packageName, Policy policy, Extras extras) {
    Preconditions.checkNotNull(packageName);
    Preconditions.checkNotNull(policy);
    Preconditions.checkNotNull(extras);

    // Update and install, by package or by release, all share this action. The flow extra tells
    // update from install, and exactly one of package_name or release_info is set.
    Intent intent = createIntent("install_version");
    intent.putExtra("package_name", packageName);
    intent.putExtra("flow", UpdateInfoContract.Flow.UPDATE.asInt());
    // Enums are sent as their asInt() value, so the receiver must map the int back using the same
    // encoding.
    intent.putExtra("policy", policy.asInt());
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Asks to update to the specified release. */
  public ListenableFuture<UpdateInfo> updateRelease(
      ReleaseInfo releaseInfo, Policy policy, Extras extras) {
    Preconditions.checkNotNull(releaseInfo);
    Preconditions.checkNotNull(policy);
    Preconditions.checkNotNull(extras);

    Intent intent = createIntent("install_version");
    intent.putExtra("release_info", releaseInfo);
    intent.putExtra("flow", UpdateInfoContract.Flow.UPDATE.asInt());
    intent.putExtra("policy", policy.asInt());
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Asks to update to the specified release. */
  public ListenableFuture<UpdateInfo> updateRelease(ReleaseInfo releaseInfo, Policy policy) {
    // The short overloads pass Extras.empty(), so the service always receives an initial_extras
    // bundle.
    return updateRelease(releaseInfo, policy, Extras.empty());
  }

  /** Asks to install the specified package. */
  public ListenableFuture<UpdateInfo> installPackage(
      String packageName, Policy policy, Extras extras) {
    Preconditions.checkNotNull(packageName);
    Preconditions.checkNotNull(policy);
    Preconditions.checkNotNull(extras);

    Intent intent = createIntent("install_version");
    intent.putExtra("package_name", packageName);
    intent.putExtra("flow", UpdateInfoContract.Flow.INSTALL.asInt());
    intent.putExtra("policy", policy.asInt());
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Asks to install the specified package. */
  public ListenableFuture<UpdateInfo> installPackage(String packageName, Policy policy) {
    return installPackage(packageName, policy, Extras.empty());
  }

  /** Asks to install the specified release. */
  public ListenableFuture<UpdateInfo> installRelease(
      ReleaseInfo releaseInfo, Policy policy, Extras extras) {
    Preconditions.checkNotNull(releaseInfo);
    Preconditions.checkNotNull(policy);
    Preconditions.checkNotNull(extras);

    Intent intent = createIntent("install_version");
    intent.putExtra("release_info", releaseInfo);
    intent.putExtra("flow", UpdateInfoContract.Flow.INSTALL.asInt());
    intent.putExtra("policy", policy.asInt());
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Asks to install the specified release. */
  public ListenableFuture<UpdateInfo> installRelease(ReleaseInfo releaseInfo, Policy policy) {
    return installRelease(releaseInfo, policy, Extras.empty());
  }

  /** Cancels any updates related to this package */
  public ListenableFuture<Set<UpdateInfo>> cancelPackageUpdates(String packageName, String reason) {
    Preconditions.checkNotNull(packageName);
    // reason is not checked and may be null; it goes into the intent as is.
    Intent intent = createIntent("cancel_package_name");
    intent.putExtra("package_name", packageName);
    intent.putExtra("cancellation_reason", reason);
    return enqueueIntent(intent);
  }

  /**
   * Cancels the given update.
   *
   * @param updateId The update id to cancel.
   */
  public ListenableFuture<Boolean> cancelUpdate(long updateId, String reason) {
    // updateId is not validated here, and reason may be null.
    Intent intent = createIntent("cancel_id");
    intent.putExtra("update_id", updateId);
    intent.putExtra("cancellation_reason", reason);
    return enqueueIntent(intent);
  }

  /** Deletes the specified package. */
  public ListenableFuture<UpdateInfo> deletePackage(String packageName, Extras extras) {
    Preconditions.checkNotNull(packageName);
    Preconditions.checkNotNull(extras);

    Intent intent = createIntent("delete_package");
    intent.putExtra("package_name", packageName);
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Deletes the specified package. */
  public ListenableFuture<UpdateInfo> deletePackage(String packageName) {
    return deletePackage(packageName, Extras.empty());
  }

  /**
   * Installs the given modules for the specified package.
   *
   * @param packageName The package name for which to install a module.
   * @param modules The modules to install
   */
  public ListenableFuture<UpdateInfo> installModules(
      String packageName, Set<String> modules, Extras extras) {
    Preconditions.checkNotNull(packageName);
    Preconditions.checkNotNull(modules);

    Intent intent = createIntent("install_modules");
    intent.putExtra("package_name", packageName);
    // The set is copied to a String[] for the intent. An empty set sends an empty array, and the
    // element order follows the set's iteration order.
    intent.putExtra("module_names", modules.toArray(new String[0]));
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /**
   * Deletes the given modules for the specified package.
   *
   * @param packageName The package name for which to delete a module.
   * @param modules The name of modules to delete.
   */
  public ListenableFuture<UpdateInfo> deleteModules(String packageName, Set<String> modules) {
    return deleteModules(packageName, modules, Extras.empty());
  }

  /**
   * Deletes the given modules for the specified package.
   *
   * @param packageName The package name for which to delete a module.
   * @param modules The name of modules to delete.
   */
  public ListenableFuture<UpdateInfo> deleteModules(
      String packageName, Set<String> modules, Extras extras) {
    Preconditions.checkNotNull(packageName);
    Preconditions.checkNotNull(modules);

    Intent intent = createIntent("delete_modules");
    intent.putExtra("package_name", packageName);
    intent.putExtra("module_names", modules.toArray(new String[0]));
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /**
   * Approves or denies a given update.
   *
   * @param updateId The update id to approve or deny
   */
  public ListenableFuture<UpdateInfo> approveUpdate(long updateId, Approval approval) {
    return approveUpdate(updateId, approval, Extras.empty());
  }

  /**
   * Approves or denies a given update.
   *
   * @param updateId The update id to approve or deny
   */
  public ListenableFuture<UpdateInfo> approveUpdate(
      long updateId, Approval approval, Extras extras) {
    Preconditions.checkNotNull(approval);
    Preconditions.checkNotNull(extras);

    Intent intent = createIntent("approve_update");
    intent.putExtra("update_id", updateId);
    intent.putExtra("approval", approval.asInt());
    intent.putExtra("initial_extras", extras.toBundle());
    return enqueueIntent(intent);
  }

  /** Trigger UpdateManager consistency checks */
  public ListenableFuture<Void> checkConsistency() {
    return enqueueIntent(createIntent("check_consistency"));
  }

  /**
   * Returns the non-final update for the given package with the highest revision; equal revisions
   * are decided by the higher update id. Returns null if there is none.
   */
  public static UpdateInfo findLatestRelease(List<UpdateInfo> updateInfos, String packageName) {
    // Final updates are skipped. Example: given revision 3 with id 7, revision 5 with id 2 and
    // revision 5 with id 9, the last one wins. An empty list, or no match for the package, gives
    // null. A null packageName never matches.
    UpdateInfo latestRelease = null;
    for (UpdateInfo updateInfo : updateInfos) {
      if (!updateInfo.isFinal()
          && updateInfo.getPackageName().equals(packageName)
          && (latestRelease == null
              || updateInfo.getRevision() > latestRelease.getRevision()
              || (updateInfo.getRevision() == latestRelease.getRevision()
                  && updateInfo.getUpdateId() > latestRelease.getUpdateId()))) {
        latestRelease = updateInfo;
      }
    }

    return latestRelease;
  }

  /**
   * Enables/disables network restrictions for the updates of the given package.
   *
   * @param allowOverMeteredNetwork If true, allow downloads on metered networks
   * @param allowOverRoaming If true, allow downloads on roaming networks
   */
  public ListenableFuture<Set<UpdateInfo>> updateNetworkRestrictions(
      String packageName, boolean allowOverMeteredNetwork, boolean allowOverRoaming) {

    Intent intent = createIntent("update_network_restrictions_package_name");
    intent.putExtra("package_name", packageName);
    intent.putExtra("allow_over_metered", allowOverMeteredNetwork);
    intent.putExtra("allow_over_roaming", allowOverRoaming);
    return enqueueIntent(intent);
  }

  /**
   * Enables/disables network restrictions for the given update.
   *
   * @param updateId The update id to update
   * @param allowOverMeteredNetwork If true, allow downloads on metered networks
   * @param allowOverRoaming If true, allow downloads on roaming networks
   */
  public ListenableFuture<Boolean> updateNetworkRestrictions(
      long updateId, boolean allowOverMeteredNetwork, boolean allowOverRoaming) {
    Intent intent = createIntent("update_network_restrictions_id");
    intent.putExtra("update_id", updateId);
    intent.putExtra("allow_over_metered", allowOverMeteredNetwork);
    intent.putExtra("allow_over_roaming", allowOverRoaming);
    return enqueueIntent(intent);
  }

  public ListenableFuture<Void> startOperation(long updateId) {
    Intent intent = createIntent("start_operation");
    intent.putExtra("update_id", updateId);
    return enqueueIntent(intent);
  }
}
