/*
 * Debug screen that creates fake update records in the update store and moves them through states,
 * so the app's install and update notifications can be checked by hand. Each button hands off to a
 * small listener class. Work that touches the store is queued as a Runnable on the background
 * executor, and the worker methods there assert they are off the main thread. The records made are
 * kept in updateInfos, which is shared with those tasks and with the fetch callback. On each
 * resume the list is refilled from the store by the managed flag, and the buttons stay disabled
 * until that fetch succeeds.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.notification.UpdateNotifier;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.ResourceIds.IdRes;
import com.facebook.ResourceIds.LayoutRes;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class NotifTestFragment extends InjectableFragment {

  /**
   * Package-private so FetchManagedUpdatesCallable can query the store. Every provider here is
   * resolved lazily through the injector registry.
   */
  final Provider<UpdateInfoStore> updateRepository = InjectorRegistry.getLazy(
      BindingKeys.UPDATE_INFO_STORE,
      this);
  private final Provider<PreloadedAppManager> preloadedAppsRepository = InjectorRegistry.getLazy(
      BindingKeys.PRELOADED_APP_MANAGER,
      this);
  private final Provider<FluentCallbacks> callbackRegistry = InjectorRegistry.getLazy(
      BindingKeys.FLUENT_CALLBACKS_ID,
      this);
  private final Provider<NotificationManager> notificationManager = InjectorRegistry.getLazy(
      BindingKeys.NOTIFICATION_MANAGER,
      this);
  private final Provider<ThreadEnforcer> threadChecker = InjectorRegistry.getLazy(
      BindingKeys.THREAD_ENFORCER,
      this);
  private final Provider<UpdateNotifier> updateNotifier = InjectorRegistry.getLazy(
      BindingKeys.UPDATE_NOTIFIER,
      this);
  private final Provider<ExecutorService> backgroundExecutor = InjectorRegistry.getLazy(
      BindingKeys.BACKGROUND_EXECUTOR,
      this);
  private final Provider<ErrorLogger> errorReporter = InjectorRegistry.getLazy(
      BindingKeys.ERROR_LOGGER,
      this);

  /**
   * Bound under the same key as backgroundExecutor, but typed as a ListeningExecutorService. Its
   * submit therefore returns a ListenableFuture, which FluentCallbacks can wrap.
   */
  private final Provider<com.google.common.util.concurrent.ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getLazy(
          BindingKeys.BACKGROUND_EXECUTOR,
          this);

  /**
   * Package-private so StatusTextUpdater can write to it.
   */
  TextView statusText;
  private Button startInstallButton;
  private Button startUpdateButton;
  private Button downloadingButton;
  private Button postDownloadButton;
  private Button queuedButton;
  private Button verifyingButton;
  private Button installingButton;
  private Button successButton;
  private Button canceledButton;
  private Button failedButton;
  private Button autoUpdatedButton;
  private Button needsApprovalButton;
  private Button removeAllButton;

  /**
   * Records created or fetched by this screen. A CopyOnWriteArrayList is used because background
   * tasks iterate it while the fetch callback and clearUpdates replace its contents. Its iterators
   * read a snapshot instead of throwing ConcurrentModificationException.
   */
  final List<UpdateInfo> updateInfos = new CopyOnWriteArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(
        LayoutRes.fragment_notif,
        container,
        false);

    statusText = findView(rootView, IdRes.status);
    startInstallButton = findView(rootView, IdRes.notif_start_install);
    startUpdateButton = findView(rootView, IdRes.notif_start_updte);
    downloadingButton = findView(rootView, IdRes.notif_set_downloading);
    postDownloadButton = findView(rootView, IdRes.notif_set_post_download_processing);
    queuedButton = findView(rootView, IdRes.notif_set_queued);
    verifyingButton = findView(rootView, IdRes.notif_set_verifying);
    installingButton = findView(rootView, IdRes.notif_set_installing);
    successButton = findView(rootView, IdRes.notif_set_success);
    canceledButton = findView(rootView, IdRes.notif_set_canceled);
    failedButton = findView(rootView, IdRes.notif_set_failed);
    autoUpdatedButton = findView(rootView, IdRes.notif_auto_updated);
    needsApprovalButton = findView(rootView, IdRes.notif_needs_approval);
    removeAllButton = findView(rootView, IdRes.notif_remove_all);

    // Each listener holds this fragment and forwards to one method. The state buttons all share
    // setUpdateStateAsync, each with a different UpdateState.
    startInstallButton.setOnClickListener(new InstallClickListener(this));
    startUpdateButton.setOnClickListener(new UpdateClickListener(this));
    downloadingButton.setOnClickListener(new DownloadingClickListener(this));
    postDownloadButton.setOnClickListener(new PostDownloadClickListener(this));
    queuedButton.setOnClickListener(new QueuedClickListener(this));
    verifyingButton.setOnClickListener(new VerifyingClickListener(this));
    installingButton.setOnClickListener(new InstallingClickListener(this));
    successButton.setOnClickListener(new SuccessClickListener(this));
    canceledButton.setOnClickListener(new CanceledClickListener(this));
    failedButton.setOnClickListener(new FailedClickListener(this));
    autoUpdatedButton.setOnClickListener(new FakeCompletedClickListener(this));
    needsApprovalButton.setOnClickListener(new FakeApprovalsClickListener(this));
    removeAllButton.setOnClickListener(new CancelAllClickListener(this));

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refetches on every resume, so records created on an earlier visit are tracked again. The
    // buttons are re-enabled only once that load succeeds.
    fetchUpdates();
  }

  /**
   * Toggles only the ten flow and state buttons. The auto-updated, needs-approval and remove-all
   * buttons keep their own enabled state.
   */
  void setButtonsEnabled(boolean enabled) {
    startInstallButton.setEnabled(enabled);
    startUpdateButton.setEnabled(enabled);
    downloadingButton.setEnabled(enabled);
    postDownloadButton.setEnabled(enabled);
    queuedButton.setEnabled(enabled);
    verifyingButton.setEnabled(enabled);
    installingButton.setEnabled(enabled);
    successButton.setEnabled(enabled);
    canceledButton.setEnabled(enabled);
    failedButton.setEnabled(enabled);
  }

  private void fetchUpdates() {
    // Disabled first so that no state button can act on updateInfos before the fetch has refilled
    // it.
    setButtonsEnabled(false);

    com.google.common.util.concurrent.ListenableFuture<List<UpdateInfo>> fetch = listeningExecutor.get().submit(
        new FetchManagedUpdatesCallable(this));

    // Registered with this fragment as owner and the name fetch-updates. On success the callback
    // replaces updateInfos and re-enables the buttons.
    callbackRegistry.get()
        .forFuture(fetch)
        .withName("fetch-updates")
        .withOwner(this)
        .build()
        .start()
        .addCallback(new UpdateFetchCallback(this));
  }

  // Matches only the updates that were created by this screen.
  static class ManagedUpdateFilter implements Predicate<UpdateInfo> {

    /**
     * Reads the flag that createUpdateInfo puts into every snapshot it builds. Records without the
     * flag default to false and are left out.
     */
    @Override
    public boolean apply(UpdateInfo updateInfo) {
      // A null entry counts as unmanaged instead of failing on getSnapshot.
      if (updateInfo == null) {
        return false;
      }
      return updateInfo.getSnapshot().getBoolean("NOTIF_FRAGMENT_MANAGED", false);
    }
  }

  /**
   * Queues a StatusTextUpdater on backgroundExecutor. The record count it appends is read when it
   * runs, not when this method is called.
   */
  void showStatus(String statusText) {
    backgroundExecutor.get().execute(new StatusTextUpdater(this, statusText));
  }

  final void startInstallFlow() {
    startFlowAsync(Flow.INSTALL);
  }

  final void startUpdateFlow() {
    startFlowAsync(Flow.UPDATE);
  }

  /**
   * Clicks arrive on the main thread, while applyUpdateState asserts it is off it, so the work is
   * handed to the executor.
   */
  void setUpdateStateAsync(final UpdateState state) {
    listeningExecutor.get().execute(new StateSetterTask(this, state));
  }

  /**
   * Edits each tracked record through its own editor and commits them one at a time. With an empty
   * list nothing is written, but the status still reports the change, e.g. "Set state to
   * FAILED(updates 0)".
   */
  void applyUpdateState(final UpdateState state) {
    threadChecker.get().assertNotMainThread();
    for (UpdateInfo update : updateInfos) {
      update.newEditor().setStateAndTs(state, 1).commit();
    }
    showStatus("Set state to " + state);
  }

  final void runFakeCompletedUpdates() {
    listeningExecutor.get().execute(new FakeCompletedTask(this));
  }

  /**
   * Replaces the tracked set with fresh UPDATE records for this app, the SDK package and each
   * preloaded app, then commits SUCCESS on each of them.
   */
  final void fakeCompletedUpdates() {
    threadChecker.get().assertNotMainThread();
    for (UpdateInfo update : collectUpdatesWithSelf(Flow.UPDATE)) {
      update.newEditor().setStateAndTs(UpdateState.SUCCESS, 0).commit();
    }
    showStatus("Faked completed updates");
  }

  final void runFakeApprovals() {
    listeningExecutor.get().execute(new FakeApprovalsTask(this));
  }

  /**
   * Works like fakeCompletedUpdates but sets WAITING_APPROVAL. It also asks UpdateNotifier for an
   * update-available notification for each record, keyed by its package name and update id.
   */
  final void fakeApprovals() {
    threadChecker.get().assertNotMainThread();
    for (UpdateInfo update : collectUpdatesWithSelf(Flow.UPDATE)) {
      update.newEditor().setStateAndTs(UpdateState.WAITING_APPROVAL, 0).commit();
      updateNotifier.get().showUpdateAvailableNotification(update.getPackageName(),
          update.getUpdateId());
    }
    showStatus("Faked approvals");
  }

  private void startFlowAsync(final Flow flow) {
    listeningExecutor.get().execute(new InstallFlowTask(this, flow));
  }

  /**
   * Rebuilds the tracked set from the preloaded apps, then starts InstallNotificationService once
   * per record with a track_update intent. The intent carries the update id and the app's package,
   * name, icon and small icon.
   */
  void startFlowNotifications(Flow flow) {
    threadChecker.get().assertNotMainThread();
    List<UpdateInfo> updates = collectPreloadedUpdates(flow);
    Flow updateFlow = Flow.UPDATE;
    for (UpdateInfo update : updates) {
      PreloadedApp preloadedApp =
          preloadedAppsRepository.get().getPreloadedApp(update.getPackageName());
      // A record whose package has no PreloadedApp gets no service start, but it stays in
      // updateInfos and in the store.
      if (preloadedApp == null) {
        continue;
      }
      Intent notificationService = new Intent(getContext(), InstallNotificationService.class);
      notificationService.setAction("track_update");
      notificationService.putExtra("update_id",
          update.getUpdateId());
      notificationService.putExtra("package_name",
          preloadedApp.packageName);
      notificationService.putExtra("app_name",
          getString(preloadedApp.nameResId));
      notificationService.putExtra("app_icon",
          preloadedApp.iconResId);
      notificationService.putExtra("notif_icon",
          preloadedApp.smallIconResId);

      InstallNotificationService.startForegroundServiceSafely(getContext(),
          notificationService,
          errorReporter.get());
    }

    // Reports the requested flow, e.g. "Started INSTALL", even if every record was skipped above.
    showStatus("Started " + flow);
  }

  /**
   * Cancels every notification this app has posted, not only those from this screen. It leaves the
   * store and updateInfos untouched.
   */
  final void cancelAllNotifications() {
    notificationManager.get().cancelAll();
  }

  /**
   * Removes the previously tracked records from the store first, so repeated runs replace test
   * records instead of piling them up. Returns the shared list itself.
   */
  private List<UpdateInfo> collectPreloadedUpdates(Flow flow) {
    threadChecker.get().assertNotMainThread();
    clearUpdates();
    for (PreloadedApp preloadedApp : preloadedAppsRepository.get().getPreloadedApps().values()) {
      updateInfos.add(createUpdateInfo(preloadedApp.packageName, flow));
    }
    return updateInfos;
  }

  /**
   * Example: with three preloaded apps the list ends with five records. This app's package and
   * SdkConstants.PACKAGE_NAME come first, then the three apps in the order
   * getPreloadedApps().values() yields them.
   */
  private List<UpdateInfo> collectUpdatesWithSelf(Flow flow) {
    threadChecker.get().assertNotMainThread();
    clearUpdates();
    updateInfos.add(createUpdateInfo(getContext().getPackageName(),
        flow));
    updateInfos.add(createUpdateInfo(SdkConstants.PACKAGE_NAME,
        flow));
    for (PreloadedApp preloadedApp : preloadedAppsRepository.get().getPreloadedApps().values()) {
      updateInfos.add(createUpdateInfo(preloadedApp.packageName, flow));
    }
    return updateInfos;
  }

  /**
   * Each record starts as NEW with a USER_INITIATED policy, the given flow and the
   * NOTIF_FRAGMENT_MANAGED flag. That flag is what ManagedUpdateFilter later matches when the
   * screen refetches.
   */
  private UpdateInfo createUpdateInfo(String packageName, Flow flow) {
    UpdateInfo.UpdateInfoSnapshot snapshot = UpdateInfo.newBuilder()
        .withCreatedTs(0)
        .withState(UpdateState.NEW, 0)
        .withFlow(flow)
        .withPolicy(UpdateInfoContract.Policy.USER_INITIATED)
        .putBoolean("NOTIF_FRAGMENT_MANAGED", true)
        .build();
    return updateRepository.get()
        .createInfo(
            packageName,
            13,
            ImmutableList.of(),
            ImmutableSet.of(),
            snapshot);
  }

  /**
   * Deletes each record from the store by update id before emptying the list, so dropped records
   * are not found again by the next fetch.
   */
  private void clearUpdates() {
    threadChecker.get().assertNotMainThread();
    for (UpdateInfo update : updateInfos) {
      updateRepository.get().remove(update.getUpdateId());
    }
    updateInfos.clear();
  }
}
