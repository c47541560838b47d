package com.facebook.oxygen.appmanager.ui.landing;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.R;
import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.analytics.AnalyticsLoggerProvider;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.executors.DefaultExecutorService;
import com.facebook.oxygen.appmanager.common.executors.DefaultExecutorServiceProvider;
import com.facebook.oxygen.appmanager.common.executors.ForUiThread;
import com.facebook.oxygen.appmanager.common.executors.UiThreadExecutorProvider;
import com.facebook.oxygen.appmanager.common.filter.ErrorFilter;
import com.facebook.oxygen.appmanager.common.options.InstallOptions;
import com.facebook.oxygen.appmanager.common.settings.SettingsProvider;
import com.facebook.oxygen.appmanager.common.subscription.UpdateSubscription;
import com.facebook.oxygen.appmanager.common.system.ConnectivityManagerProvider;
import com.facebook.oxygen.appmanager.common.system.PackageManagerProvider;
import com.facebook.oxygen.appmanager.common.tasks.TaskRunner;
import com.facebook.oxygen.appmanager.common.ui.activity.ActivityLauncher;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.appmanager.data.install.InstallTracker;
import com.facebook.oxygen.appmanager.data.release.ReleaseInfo;
import com.facebook.oxygen.appmanager.events.InstallEvent;
import com.facebook.oxygen.appmanager.patch.PatchManager;
import com.facebook.oxygen.appmanager.ui.access.AccessGuard;
import com.facebook.oxygen.appmanager.ui.appinfo.AppInfo;
import com.facebook.oxygen.appmanager.ui.appinfo.AppInfoProvider;
import com.facebook.oxygen.appmanager.ui.dialog.AccessDialog;
import com.facebook.oxygen.appmanager.ui.dialog.AccessDialogListener;
import com.facebook.oxygen.appmanager.ui.dialog.AccessDialogState;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogListener;
import com.facebook.oxygen.appmanager.ui.dialog.InstallProgressDialog;
import com.facebook.oxygen.appmanager.ui.dialog.InstallProgressState;
import com.facebook.oxygen.appmanager.ui.dialog.MessageDialog;
import com.facebook.oxygen.appmanager.ui.dialog.ProgressDialog;
import com.facebook.oxygen.appmanager.ui.dialog.RetryListener;
import com.facebook.oxygen.appmanager.ui.launch.LaunchIntentResolver;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.progress.ProgressTracker;
import com.facebook.oxygen.appmanager.ui.progress.ProgressUpdate;
import com.facebook.oxygen.appmanager.update.config.UpdateConfig;
import com.facebook.oxygen.appmanager.update.core.UpdateManager;
import com.facebook.oxygen.appmanager.update.fetch.UpdateInfoFetcher;
import com.facebook.oxygen.appmanager.update.model.InstallReason;
import com.facebook.oxygen.appmanager.update.model.Update;
import com.facebook.oxygen.appmanager.update.model.UpdateListener;
import com.facebook.oxygen.appmanager.update.model.UpdateState;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.inject.Inject;

/** Display the install dialog and progress. */
public class InstallActivity extends AuditedFragment
    implements
        DialogInterface.OnCancelListener,
        AccessDialogListener,
        InstallDialogListener,
        RetryListener {
  static final String TAG = InstallActivity.class.getSimpleName();

  private ImageView mIconView;
  private boolean mUseRuntimePermissions;
  @Inject SettingsProvider mSettings;
  @Inject AnalyticsLoggerProvider mAnalyticsLoggerProvider;
  @Inject ConnectivityManager mConnectivityManager;
  @Inject AccessGuard mAccessGuard;
  @Inject UpdateConfig mUpdateConfig;
  @Inject PatchManager mPatchManager;
  @Inject ErrorFilter mErrorFilter;

  /** The app info. */
  private AppInfo mAppInfo;

  /** The target package name. */
  private String mPackageName;

  /** The target SDK version of the target package. */
  int mTargetSdkVersion = 0;

  /** The target release info. */
  @Nullable ReleaseInfo mRelease;

  /** The target pending update. */
  @Nullable Update mUpdate;

  @Nullable private UpdateSubscription mUpdateSubscription;

  /** The release info handler. */
  private ReleaseStateHandler mReleaseHandler;

  /** The network state handler. */
  NetworkStateSetter mNetworkHandler;

  /** The network policy passed to the network state handler. */
  int mNetworkPolicy = 2;

  /** The download dialog. */
  ProgressDialog mDownloadDialog;

  /** The access dialog. */
  AccessDialog mAccessDialog;

  /** The network dialog. */
  private ProgressDialog mNetworkDialog;

  /** The download and install progress dialog. */
  InstallProgressDialog mInstallProgressDialog;

  private MessageDialog mFailedDialog;
  MessageDialog mUnavailableDialog;
  MessageDialog mNetworkFailedDialog;

  @Inject UpdateManager mUpdateManager;
  @Inject @DefaultExecutorService com.google.common.d.a.al mBackgroundExecutor;
  @Inject @ForUiThread ExecutorService mUiExecutor;
  @Inject UpdateInfoFetcher mUpdateInfoFetcher;
  @Inject TaskRunner mTaskRunner;
  @Inject InstallTracker mInstallTracker;
  @Inject ErrorReporter mErrorReporter;
  @Inject PackageManager mPackageManager;
  @Inject ProgressTracker mProgressTracker;
  @Inject ActivityLauncher mActivityLauncher;
  @Inject AppInfoProvider mAppInfoProvider;
  @Inject LaunchIntentResolver mLaunchIntentResolver;

  /**
   * These listeners are created once per activity. removeListener in stopObservingUpdate needs the
   * same instance that observeUpdate added.
   */
  private final ProgressListener mListener =
      new ProgressListener(InstallActivity.this);

  private final UpdateListener mUpdateListener =
      new UpdateListenerImpl(InstallActivity.this);

  void injectDependencies(
      UpdateManager updateManager,
      com.google.common.d.a.al backgroundExecutor,
      ExecutorService uiExecutor,
      UpdateInfoFetcher updateInfoFetcher,
      TaskRunner taskRunner,
      InstallTracker installTracker,
      ErrorReporter errorReporter,
      PackageManager packageManager,
      ProgressTracker progressTracker,
      ActivityLauncher activityLauncher,
      AppInfoProvider appInfoProvider,
      LaunchIntentResolver launchIntentResolver,
      SettingsProvider settings,
      AnalyticsLoggerProvider analyticsLoggerProvider,
      ConnectivityManager connectivityManager,
      AccessGuard accessGuard,
      UpdateConfig updateConfig,
      PatchManager patchManager,
      ErrorFilter errorFilter) {
    mUpdateManager = updateManager;
    mBackgroundExecutor = backgroundExecutor;
    mUiExecutor = uiExecutor;
    mUpdateInfoFetcher = updateInfoFetcher;
    mTaskRunner = taskRunner;
    mInstallTracker = installTracker;
    mErrorReporter = errorReporter;
    mPackageManager = packageManager;
    mProgressTracker = progressTracker;
    mActivityLauncher = activityLauncher;
    mAppInfoProvider = appInfoProvider;
    mLaunchIntentResolver = launchIntentResolver;
    mSettings = settings;
    mAnalyticsLoggerProvider = analyticsLoggerProvider;
    mConnectivityManager = connectivityManager;
    mAccessGuard = accessGuard;
    mUpdateConfig = updateConfig;
    mPatchManager = patchManager;
    mErrorFilter = errorFilter;
  }

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection must run first, because the lines that follow already use mErrorReporter and
    // mAppInfoProvider.
    injectActivity(InstallActivity.class, this);
    setContentView(R.layout.activity_install);

    mIconView = (ImageView) requireView(R.id.screenshot);

    mPackageName = getIntent().getStringExtra("package_name");
    // The activity finishes before any dialog exists. onDestroy still calls dismissDialogs, which
    // is why dismissDialog accepts null.
    if (mPackageName == null) {
      mErrorReporter.reportError(TAG, "No package name specified.");
      finish();
      return;
    }

    mAppInfo = mAppInfoProvider.getAppInfo(mPackageName);
    if (mAppInfo == null) {
      mErrorReporter.reportError(TAG, "Non-preloaded app requested: " + mPackageName);
      // Abort startup because non-preloaded app.
      finish();
      return;
    }
    // A resource id of 0 means no screenshot, so only positive ids are applied.
    if (mAppInfo.screenshotResId > 0) {
      mIconView.setImageResource(mAppInfo.screenshotResId);
    }

    try {
      final PackageInfo info = mPackageManager.getPackageInfo(mPackageName, 0);
      // Runtime permissions are used only when both the target app and the device are at M or
      // later. Either one alone falls back to the legacy handlers.
      final boolean targetM = info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M;
      final boolean runtimeM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
      mUseRuntimePermissions = targetM && runtimeM;
      mTargetSdkVersion = info.applicationInfo.targetSdkVersion;
    } catch (final PackageManager.NameNotFoundException e) {
      mErrorReporter.reportMessage(TAG, "Could not get package info for package: " + mPackageName);
    }
    mReleaseHandler =
        mUseRuntimePermissions ? new RuntimeReleaseHandler(this) : new LegacyReleaseHandler(this);
    mNetworkHandler =
        mUseRuntimePermissions
            ? new RuntimeNetworkStateSetter(this)
            : new LegacyNetworkStateSetter(this);

    // Order matters. Dialogs must exist before they are configured. Configuration reads mAppInfo
    // and mUseRuntimePermissions. handleLaunchIntent may show a dialog at once.
    createDialogs();
    configureDialogs();
    handleLaunchIntent();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mUpdate != null) {
      // This re-subscribes what onPause released. A completed update is handled directly instead.
      observeUpdate(mUpdate);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Intentionally stop listening to the updates when we pause.
    // onResume() will start listening when the activity is visible again.
    stopObservingUpdate();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissDialogs();
  }

  private void dismissDialogs() {
    dismissDialog(mDownloadDialog);
    dismissDialog(mAccessDialog);
    dismissDialog(mInstallProgressDialog);
    dismissDialog(mNetworkDialog);
    dismissDialog(mFailedDialog);
    dismissDialog(mUnavailableDialog);
    dismissDialog(mNetworkFailedDialog);
  }

  /** Creates all dialogs used by this activity. */
  private void createDialogs() {
    mDownloadDialog = new ProgressDialog(this);
    mAccessDialog = new AccessDialog(this);
    mNetworkDialog = new ProgressDialog(this);
    mInstallProgressDialog = new InstallProgressDialog(this);

    mFailedDialog = new MessageDialog(this);
    mUnavailableDialog = new MessageDialog(this);
    mNetworkFailedDialog = new MessageDialog(this);
  }

  /** Configures all dialogs used by this activity. */
  private void configureDialogs() {
    mDownloadDialog.setTitle(mAppInfo.nameResId);
    mDownloadDialog.setMessage(getString(mAppInfo.descriptionResId, "\n", "*"));
    mDownloadDialog.setCancelable(true);
    mDownloadDialog.setCanceledOnTouchOutside(false);
    if (mUseRuntimePermissions) {
      mDownloadDialog.setPrimaryButtonText(R.string.appmanager_install_download_and_install);
    } else {
      mDownloadDialog.setPrimaryButtonText(R.string.appmanager_install_download);
    }
    mDownloadDialog.setPrimaryButtonIcon(R.drawable.download);
    mDownloadDialog.setListener(this);
    mDownloadDialog.setOnCancelListener(this);

    mAccessDialog.setAppIcon(mAppInfo.iconResId);
    mAccessDialog.setTitle(mAppInfo.nameResId);
    mAccessDialog.setCancelable(true);
    mAccessDialog.setCanceledOnTouchOutside(false);
    mAccessDialog.setAccessGuard(mAccessGuard);
    mAccessDialog.setState(AccessDialogState.LOADING);
    mAccessDialog.setHeaderText(R.string.appmanager_install_needs_access_to);
    mAccessDialog.setPrimaryButtonText(R.string.appmanager_install_accept_and_install);
    mAccessDialog.setPrimaryButtonIcon(R.drawable.accept);
    mAccessDialog.setPrimaryButtonEmphasized(false);
    mAccessDialog.setPrimaryButtonVisible(true);
    mAccessDialog.setListener(this);
    mAccessDialog.setRetryButtonText(R.string.appmanager_install_failed_retry);
    mAccessDialog.setRetryListener(new AccessCallback(this));
    // Cancelling the access dialog goes to DialogCancelHandler rather than to this activity's
    // onCancel.
    mAccessDialog.setOnCancelListener(new DialogCancelHandler(this));

    mNetworkDialog.setTitle(mAppInfo.nameResId);
    mNetworkDialog.setCancelable(true);
    mNetworkDialog.setCanceledOnTouchOutside(false);
    mNetworkDialog.setMessage(getString(R.string.appmanager_use_network));
    mNetworkDialog.setPrimaryButtonText(R.string.appmanager_use_any_network);
    mNetworkDialog.setPrimaryButtonEmphasized(true);
    mNetworkDialog.setPrimaryButtonVisible(true);
    mNetworkDialog.setSecondaryButtonText(R.string.appmanager_network_use_wifi_only);
    mNetworkDialog.setSecondaryButtonVisible(true);
    mNetworkDialog.setSecondaryButtonEmphasized(true);
    mNetworkDialog.setWarningText(R.string.appmanager_use_network_warning);
    mNetworkDialog.setOnCancelListener(new NetworkCancelHandler(this));
    mNetworkDialog.setFirstChoiceListener(new NetworkWifiHandler(this));
    mNetworkDialog.setSecondChoiceListener(new NetworkAnyHandler(this));

    mInstallProgressDialog.setTitle(mAppInfo.nameResId);
    mInstallProgressDialog.setCancelable(true);
    mInstallProgressDialog.setCanceledOnTouchOutside(false);
    mInstallProgressDialog.setOnCancelListener(this);
    mInstallProgressDialog.setListener(this);
    // Clears progress and state left over from an earlier attempt when dialogs are reconfigured on
    // retry.
    mInstallProgressDialog.reset();

    mFailedDialog.setTitle(mAppInfo.nameResId);
    mFailedDialog.setCancelable(true);
    mFailedDialog.setCanceledOnTouchOutside(false);
    mFailedDialog.setMessage(getString(R.string.appmanager_install_failed));
    mFailedDialog.setActionButtonIcon(R.drawable.download);
    mFailedDialog.setActionButtonText(R.string.appmanager_install_failed_retry);
    mFailedDialog.setActionButtonVisible(true);
    mFailedDialog.setActionListener(new FailedRetryHandler(this));
    mFailedDialog.setDismissButtonText(R.string.appmanager_install_failed_retry_later);
    mFailedDialog.setOnCancelListener(this);

    mUnavailableDialog.setTitle(mAppInfo.nameResId);
    mUnavailableDialog.setCancelable(true);
    mUnavailableDialog.setCanceledOnTouchOutside(false);
    mUnavailableDialog.setOnCancelListener(this);
    mUnavailableDialog.setMessage(getString(R.string.appmanager_install_not_available));
    mUnavailableDialog.setDismissButtonText(R.string.appmanager_install_failed_accept);

    mNetworkFailedDialog.setTitle(mAppInfo.nameResId);
    mNetworkFailedDialog.setCancelable(true);
    mNetworkFailedDialog.setCanceledOnTouchOutside(false);
    mNetworkFailedDialog.setOnCancelListener(this);
    mNetworkFailedDialog.setMessage(getString(R.string.appmanager_install_network_failed));
    mNetworkFailedDialog.setDismissButtonText(R.string.appmanager_install_failed_accept);
    mNetworkFailedDialog.setActionButtonEmphasized(true);
    mNetworkFailedDialog.setActionButtonVisible(true);
    mNetworkFailedDialog.setActionButtonText(R.string.appmanager_install_failed_retry);
    mNetworkFailedDialog.setActionListener(new NetworkFailedHandler(this));
  }

  private void handleLaunchIntent() {
    // A launch flagged as failed goes straight to the failure dialog and skips the update fetch.
    if (getIntent().getBooleanExtra("failed", false)) {
      showFailure();
    } else {
      fetchUpdateInfo(mPackageName);
    }
  }

  /**
   * Fetches the pending updates for the package.
   *
   * @param packageName The source package name.
   */
  private void fetchUpdateInfo(final String packageName) {
    // The task is bound to this activity, cancelled on destroy, and completes on the UI thread, so
    // the callback may touch dialogs directly.
    mTaskRunner.<List<Update>>forFuture(queryUpdates(packageName))
        .withName("fetch_update_info")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .reportErrors()
        .start(new UpdateFetchCallback(this, packageName));
  }

  private com.google.common.d.a.ai<List<Update>> queryUpdates(String packageName) {
    return mBackgroundExecutor.a(
        new UpdateQueryCallback(this, packageName));
  }

  private void onUpdatesFetched(List<Update> updates, String packageName) {
    // Null means no pending update for this package, and the user is offered a download instead.
    mUpdate = UpdateManager.findUpdate(updates, packageName);
    if (mUpdate == null) {
      showNoUpdate();
    } else {
      onUpdateFound();
    }
  }

  /**
   * Release info is fetched while the download dialog is already showing. It may arrive before or
   * after the user clicks.
   */
  final void showNoUpdate() {
    logEvent(InstallEvent.DOWNLOAD_DIALOG_SHOWN);
    mDownloadDialog.show();
    fetchReleaseInfo(mAppInfo);
  }

  /**
   * Fetches the release info for the app.
   *
   * @param appInfo The source package info.
   */
  private void fetchReleaseInfo(final AppInfo appInfo) {
    showLoading();
    mTaskRunner.<ReleaseInfo>forFuture(queryReleaseInfo(appInfo))
        .withName("fetch_release_info")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .reportErrors()
        .start(new ReleaseFetchCallback(this));
  }

  private com.google.common.d.a.ai<ReleaseInfo> queryReleaseInfo(AppInfo appInfo) {
    return mBackgroundExecutor.a(
        new ReleaseQueryCallback(this, appInfo));
  }

  private void showLoading() {
    mAccessDialog.setState(AccessDialogState.LOADING);
  }

  /**
   * Hands the fetched release info to the release handler.
   *
   * @param releaseInfo The fetched release info.
   */
  private void handleReleaseInfo(@Nullable ReleaseInfo releaseInfo) {
    // mReleaseHandler is assigned in onCreate before any fetch starts. A fetch result arriving
    // otherwise fails here with NullPointerException.
    Preconditions.checkNotNull(mReleaseHandler);

    // Missing release info is reported as a message, not an error, and the handler decides what to
    // show.
    if (releaseInfo == null) {
      mErrorReporter.reportMessage(TAG, "No release info for " + mPackageName);
      mReleaseHandler.onNoRelease();
    } else {
      mReleaseHandler.onRelease(releaseInfo);
    }
  }

  private void handleFetchError(Throwable throwable) {
    Preconditions.checkNotNull(mReleaseHandler);
    // Filtered errors skip only the report. The handler still receives every error.
    if (!mErrorFilter.shouldIgnore(throwable)) {
      // Log an error if it is not filtered out.
      mErrorReporter.reportException(TAG, throwable);
    }
    mReleaseHandler.onError(throwable);
  }

  /** Starts observing the found update and shows its progress. */
  private void onUpdateFound() {
    logEvent(InstallEvent.PROGRESS_SHOWN);

    if (mUpdate != null) {
      observeUpdate(mUpdate);
    }

    showInstallProgress();
  }

  private void observeUpdate(Update update) {
    // A completed update is handled immediately, and no subscription or listener is registered for
    // it.
    if (update.isCompleted()) {
      // The update has already finished.
      handleUpdateState();
    } else {
      // Listen for progress updates.
      mProgressTracker.start();
      // The subscription is kept so releaseUpdateSubscription can end it on pause or on reaching a
      // terminal state.
      mUpdateSubscription = mProgressTracker.track(update, mListener);
      // Start listening to lifecycle updates.
      mUpdateManager.addListener(mUpdateListener);
    }
  }

  private void stopObservingUpdate() {
    mProgressTracker.stop();
    mUpdateManager.removeListener(mUpdateListener);
    releaseUpdateSubscription();
  }

  /**
   * Nulling the field after unsubscribing makes repeated stops harmless.
   */
  private void releaseUpdateSubscription() {
    if (mUpdateSubscription != null) {
      mUpdateSubscription.unsubscribe();
      mUpdateSubscription = null;
    }
  }

  /** Handles the update reaching its terminal state. */
  final void handleUpdateState() {
    if (mUpdate != null) {
      // Stop observing the update.
      stopObservingUpdate();

      final UpdateState state = mUpdate.getState();
      if (state.isFinal()) {
        mInstallProgressDialog.setState(InstallProgressState.COMPLETED);

        // On SUCCESS the dialog stays in COMPLETED so the user can open the app through
        // onOpenAppClicked.
        if (state != UpdateState.SUCCESS) {
          if (state == UpdateState.FAILED) {
            mInstallProgressDialog.dismiss();
            showFailure();
          } else if (state == UpdateState.CANCELED) {
            finish();
          }
        }
      }
    }
  }

  /** Launches the installed app once the update has succeeded. */
  @Override
  public void onOpenAppClicked() {
    // Opening the app is allowed only after a completed, successful update. Any other click is
    // ignored.
    if (mUpdate != null && mUpdate.isCompleted()
        && mUpdate.getState() == UpdateState.SUCCESS) {
      launchInstalledApp();
      finish();
    }
  }

  private void showInstallProgress() {
    mInstallProgressDialog.show();
  }

  private void onUpdateStateChanged(
      Update update,
      Optional<ProgressUpdate> progressUpdate) {
    final UpdateState state = update.getState();
    final boolean hasTotalSize = update.getTotalSize().orElse(0L) > 0L;

    if (state == UpdateState.QUEUED_DOWNLOAD) {
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
    } else if (state == UpdateState.DOWNLOADING) {
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
      if (progressUpdate.isPresent()) {
        updateDownloadProgress(update, progressUpdate.get());
      }
    } else if (state == UpdateState.VERIFYING) {
      // Verifying and queued-install still show the downloading state, with the bar pinned at 100.
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
      // Display full progress anyway.
      mInstallProgressDialog.setProgress(100);
    } else if (state == UpdateState.QUEUED_INSTALL) {
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
      // Display full progress anyway.
      mInstallProgressDialog.setProgress(100);
    } else if (state == UpdateState.INSTALLING) {
      mInstallProgressDialog.setState(InstallProgressState.INSTALLING);
    }
  }

  private void updateDownloadProgress(Update update, ProgressUpdate progressUpdate) {
    switch (progressUpdate.getStage()) {
      case 4:
        switch (progressUpdate.getStatus()) {
          default:
            break;
        }
        break;
      default:
        break;
    }
    // The size comes from the progress update, falling back to the update's total size. If both
    // are non-positive the size stays non-positive and the bar is left unchanged.
    long size = progressUpdate.getTotalBytes();
    if (size <= 0) {
      size = update.getTotalSize().orElse(size);
    }
    long progress = progressUpdate.getDownloadedBytes();
    // A size of zero is unknown and cannot be used as a divisor.
    if (size > 0) {
      // Negative byte counts are clamped to 0. For example, 3,500,000 of 7,000,000 bytes gives 50.
      // Integer division truncates, so 999 of 1,000 gives 99.
      progress = progress < 0 ? 0 : progress;
      final long percentage = progress * 100L / size;
      mInstallProgressDialog.setProgress((int) percentage);
    }
  }

  /** Displays the download failure view. */
  public void showFailure() {
    logEvent(InstallEvent.FAILURE_SHOWN);

    mFailedDialog.show();
  }

  public void checkNetworkAndInstall() {
    final NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
    // A connected non-mobile network proceeds without asking. No active network, or a mobile one,
    // shows the choice dialog.
    if (activeInfo != null && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
      switchToAnyNetwork();
    } else {
      mNetworkDialog.show();
    }
  }

  /** Called on the wifi-only selection. */
  public void switchToWifiOnly() {
    dismissDialog(mNetworkDialog);
    // mNetworkPolicy keeps the last choice. Its initial value 2 matches switchToAnyNetwork.
    mNetworkPolicy = 3;
    mNetworkHandler.setNetworkPolicy(mNetworkPolicy);
  }

  /** Called on the any network selection. */
  public void switchToAnyNetwork() {
    dismissDialog(mNetworkDialog);
    mNetworkPolicy = 2;
    mNetworkHandler.setNetworkPolicy(mNetworkPolicy);
  }

  @Override
  public void onDownloadClicked() {
    logEvent(InstallEvent.DOWNLOAD_CLICKED);

    // The runtime-permission path skips the access dialog. On the legacy path, accepting access in
    // onAcceptClicked leads to the same network check.
    if (mUseRuntimePermissions) {
      checkNetworkAndInstall();
    } else {
      mAccessDialog.show();
    }
  }

  public void startUserInstall(int installOptions) {
    // Without release info, no install starts, and only the progress dialog is shown.
    if (mRelease != null) {
      onInstallRequested(installOptions);
    } else {
      mInstallProgressDialog.show();
    }
  }

  @Override
  public void onAcceptClicked() {
    checkNetworkAndInstall();
  }

  /**
   * Called on the download retry selection in the main dialog.
   */
  public void retryDownload() {
    // Dialogs from the failed attempt are closed and reconfigured before the download dialog
    // reappears and release info is fetched again.
    resetDialogs();
    logEvent(InstallEvent.RETRY_CLICKED);
    mDownloadDialog.show();

    reloadAppInfo();
  }

  private void resetDialogs() {
    dismissDialogs();
    configureDialogs();
  }

  /**
   * Fetches the release info again.
   */
  public void reloadAppInfo() {
    fetchReleaseInfo(mAppInfo);
  }

  @Override
  public void onCancelInstallClicked() {
    logEvent(InstallEvent.CANCEL_CLICKED);

    // The cancel request is issued before finishing. Finishing cancels this activity's bound
    // tasks.
    mUpdateManager.cancelUpdate(mPackageName, "User requested from InstallActivity.");
    finish();
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    finish();
  }

  /**
   * Starts installing the fetched release.
   *
   * @param installOptions The install options.
   */
  public void onInstallRequested(final int installOptions) {
    // mRelease must be set. startUserInstall checks this before calling.
    Preconditions.checkNotNull(mRelease);
    logEvent(InstallEvent.INSTALL_STARTED);
    InstallOptions options = Update.newOptionsBuilder()
        .setInstallFlags(installOptions)
        .setUserInitiated(true)
        .build();
    final com.google.common.d.a.ai<Update> result = mUpdateManager
        .install(mRelease, InstallReason.USER_INITIATED, options);
    // Clearing mUpdate means onUpdateFound only logs and shows the progress dialog. Nothing is
    // observed until mUpdate is set again.
    mUpdate = null;

    onUpdateFound();

    final InstallCallback installCallback = new InstallCallback(InstallActivity.this);

    mTaskRunner.<Update>forFuture(result)
        .withName("install_application")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .reportErrors()
        .start(installCallback);
  }

  private void startUpdateTracking(long updateId) {
    final Intent intent = new Intent(this, InstallNotificationService.class);
    intent.setAction("track_update");
    intent.putExtra("package_name", mPackageName);
    intent.putExtra("app_name", getString(mAppInfo.nameResId));
    intent.putExtra("app_icon", mAppInfo.iconResId);
    intent.putExtra("notif_icon", mAppInfo.notificationIconResId);
    intent.putExtra("update_id", updateId);

    // Android returns null when the service cannot be found. That case is reported, and the
    // install carries on.
    final ComponentName componentName = startService(intent);
    if (componentName == null) {
      mErrorReporter.reportError(TAG, "Failed to start install service.");
    }
  }

  public void launchInstalledApp() {
    final Optional<Intent> intentOptional = mLaunchIntentResolver.getLaunchIntent(mPackageName);
    if (!intentOptional.isPresent()) {
      mErrorReporter.reportMessage(TAG, "Failed to resolve default activity.");
    } else {
      final Intent intent = intentOptional.get();
      // The app opens in a task of its own instead of on top of this activity, which finishes
      // right after.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      mActivityLauncher.launch(this, intent);
    }
  }

  private void logEvent(EventType event) {
    EventBuilder logger = mAnalyticsLoggerProvider.newEvent(event);
    // Only sampled events get their fields and are logged. Unsampled ones are dropped.
    if (logger.isSampled()) {
      logger.addParam("package_name", mPackageName);
      logger.addParam("flow", "install");
      logger.log();
    }
  }

  private void dismissDialog(@Nullable DialogInterface dialogInterface) {
    if (dialogInterface != null) {
      dialogInterface.dismiss();
    }
  }

  private static <T extends Context> void injectActivity(final Class<T> clazz, final T context) {
    injectMembers(clazz, context, context);
  }

  private static void injectMembers(
      final Class<?> clazz,
      final Object instance,
      final Context context) {
    final InjectionContext injector = ServiceLocator.get(context);
    // instance must be an InstallActivity, or the cast throws ClassCastException. The argument
    // order must match injectDependencies.
    InstallActivity localInstance = (InstallActivity) instance;
    localInstance.injectDependencies(
        (UpdateManager) UpdateManager.getInstance(injector),
        (com.google.common.d.a.al) DefaultExecutorServiceProvider.provide(injector),
        (ExecutorService) UiThreadExecutorProvider.provide(injector),
        (UpdateInfoFetcher) UpdateInfoFetcher.getInstance(injector),
        (TaskRunner) TaskRunner.getInstance(injector),
        (InstallTracker) InstallTracker.getInstance(injector),
        (ErrorReporter) ErrorReporterFactory.getInstance(injector),
        (PackageManager) PackageManagerProvider.provide(injector),
        (ProgressTracker) ProgressTracker.getInstance(injector),
        (ActivityLauncher) ActivityLauncher.getInstance(injector),
        (AppInfoProvider) AppInfoProvider.getInstance(injector),
        (LaunchIntentResolver) LaunchIntentResolver.getInstance(injector),
        (SettingsProvider) SettingsProvider.getInstance(injector),
        (AnalyticsLoggerProvider) AnalyticsLoggerProvider.getInstance(injector),
        (ConnectivityManager) ConnectivityManagerProvider.provide(injector),
        (AccessGuard) AccessGuard.getInstance(injector),
        (UpdateConfig) UpdateConfig.getInstance(injector),
        (PatchManager) PatchManager.getInstance(injector),
        (ErrorFilter) ErrorFilter.getInstance(injector)
    );
  }
}
