/*
 * Runs the install flow for one preloaded app. onCreate injects collaborators, checks the
 * package_name extra against PreloadedAppManager, reads the installed package's target SDK to
 * choose runtime or legacy handlers, builds and configures the dialogs, then either shows the
 * failure dialog or queries pending updates on the background executor. A found update is observed
 * through a progress tracker and an update listener while the progress dialog shows. With no
 * update, the download dialog shows while release info is fetched and handed to the release
 * handler. Observation starts in onResume, stops in onPause and ends once the update reaches a
 * final state.
 */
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
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.analytics2.logger.Analytics2Logger;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.executors.DefaultExecutorService;
import com.facebook.oxygen.appmanager.common.executors.ForUiThread;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTracker;
import com.facebook.oxygen.appmanager.common.system.PackageManagerProvider;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDownloadDialog;
import com.facebook.oxygen.appmanager.ui.dialog.InstallFailureDialog;
import com.facebook.oxygen.appmanager.ui.dialog.InstallPermissionsDialog;
import com.facebook.oxygen.appmanager.ui.dialog.AccessDialogListener;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogListener;
import com.facebook.oxygen.appmanager.ui.dialog.InstallProgressDialog;
import com.facebook.oxygen.appmanager.ui.dialog.InstallProgressState;
import com.facebook.oxygen.appmanager.ui.dialog.RetryListener;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory;
import com.facebook.oxygen.appmanager.ui.progress.DownloadProgress;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.ui.landing.fetch.ReleaseInfoFetcher;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.DownloadNetworks;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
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
  /**
   * True only when both the target package and the device are at API level M or higher. It picks
   * the release and network handlers, the download button text, and whether a download click goes
   * straight to the network check or through the access dialog first.
   */
  private boolean mUseRuntimePermissions;
  @Inject Analytics2Logger mAnalyticsLoggerProvider;
  @Inject ConnectivityManager mConnectivityManager;
  @Inject NetworkExceptionManager mErrorFilter;

  /** The app info. */
  private PreloadedApp mAppInfo;

  /** The target package name. */
  private String mPackageName;

  /** The target SDK version of the target package. */
  int mTargetSdkVersion = 0;

  /** The target release info. */
  @Nullable ReleaseInfo mRelease;

  /** The target pending update. */
  @Nullable UpdateInfo mUpdate;

  /**
   * Non-null only while a non-final update is being tracked; releaseUpdateSubscription stops it
   * and clears it.
   */
  @Nullable private SingleUpdateProgressTracker mUpdateSubscription;

  /** The release info handler. */
  private ReleaseStateHandler mReleaseHandler;

  /** The network state handler. */
  NetworkStateSetter mNetworkHandler;

  /** The network policy passed to the network state handler. */
  int mNetworkPolicy = 2;

  /** The download dialog. */
  InstallDownloadDialog mDownloadDialog;

  /** The access dialog. */
  InstallPermissionsDialog mAccessDialog;

  /** The network dialog. */
  private InstallDownloadDialog mNetworkDialog;

  /** The download and install progress dialog. */
  InstallProgressDialog mInstallProgressDialog;

  /**
   * mFailedDialog offers a retry through FailedRetryHandler, mUnavailableDialog only an accept
   * button, and mNetworkFailedDialog a retry through NetworkFailedHandler.
   */
  private InstallFailureDialog mFailedDialog;
  InstallFailureDialog mUnavailableDialog;
  InstallFailureDialog mNetworkFailedDialog;

  @Inject UpdateServiceClient mUpdateManager;
  @Inject @DefaultExecutorService ListeningExecutorService mBackgroundExecutor;
  @Inject @ForUiThread ExecutorService mUiExecutor;
  @Inject ReleaseInfoFetcher mUpdateInfoFetcher;
  @Inject FluentCallbacks mTaskRunner;
  @Inject ErrorReporter mErrorReporter;
  @Inject PackageManager mPackageManager;
  @Inject SingleUpdateProgressTrackerFactory mProgressTracker;
  @Inject ActivityNavigator mActivityLauncher;
  @Inject PreloadedAppManager mAppInfoProvider;
  @Inject LauncherIntentProvider mLaunchIntentResolver;

  /**
   * One listener instance is created with the activity and passed to every tracker that
   * observeUpdate creates.
   */
  private final ProgressListener mListener =
      new ProgressListener(InstallActivity.this);

  /**
   * The same instance is added in observeUpdate and removed in stopObservingUpdate, so the removal
   * matches the earlier registration.
   */
  private final UpdateInfoListener mUpdateListener =
      new UpdateListenerImpl(InstallActivity.this);

  /**
   * Assigns every collaborator in one call. injectMembers calls it during onCreate before any of
   * these fields is read.
   */
  void injectDependencies(
      UpdateServiceClient updateManager,
      ListeningExecutorService backgroundExecutor,
      ExecutorService uiExecutor,
      ReleaseInfoFetcher updateInfoFetcher,
      FluentCallbacks taskRunner,
      ErrorReporter errorReporter,
      PackageManager packageManager,
      SingleUpdateProgressTrackerFactory progressTracker,
      ActivityNavigator activityLauncher,
      PreloadedAppManager appInfoProvider,
      LauncherIntentProvider launchIntentResolver,
      Analytics2Logger analyticsLoggerProvider,
      ConnectivityManager connectivityManager,
      NetworkExceptionManager errorFilter) {
    mUpdateManager = updateManager;
    mBackgroundExecutor = backgroundExecutor;
    mUiExecutor = uiExecutor;
    mUpdateInfoFetcher = updateInfoFetcher;
    mTaskRunner = taskRunner;
    mErrorReporter = errorReporter;
    mPackageManager = packageManager;
    mProgressTracker = progressTracker;
    mActivityLauncher = activityLauncher;
    mAppInfoProvider = appInfoProvider;
    mLaunchIntentResolver = launchIntentResolver;
    mAnalyticsLoggerProvider = analyticsLoggerProvider;
    mConnectivityManager = connectivityManager;
    mErrorFilter = errorFilter;
  }

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection must come before the first use of any injected field, such as mErrorReporter a few
    // lines below.
    injectActivity(InstallActivity.class, this);
    setContentView(R.layout.activity_install);

    // The layout must be set before the view can be looked up.
    mIconView = (ImageView) requireViewById(R.id.screenshot);

    mPackageName = getIntent().getStringExtra("package_name");
    // Without a package name nothing can be looked up, so the error is reported and the method
    // returns after finish() instead of continuing with null.
    if (mPackageName == null) {
      mErrorReporter.reportError(TAG, "No package name specified.");
      finish();
      return;
    }

    mAppInfo = mAppInfoProvider.getApp(mPackageName);
    if (mAppInfo == null) {
      mErrorReporter.reportError(TAG, "Non-preloaded app requested: " + mPackageName);
      // Abort startup because non-preloaded app.
      finish();
      return;
    }
    // A resource id of 0 or less is treated as no icon, and the view keeps its layout default.
    if (mAppInfo.iconResId > 0) {
      mIconView.setImageResource(mAppInfo.iconResId);
    }

    // If the package is not installed, mUseRuntimePermissions stays false and mTargetSdkVersion
    // stays 0, so the legacy handlers are chosen. For example, a target of 23 on a device at 23
    // gives true, while a target of 22 gives false.
    try {
      final PackageInfo info = mPackageManager.getPackageInfo(mPackageName, 0);
      final boolean targetM = info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M;
      final boolean runtimeM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
      mUseRuntimePermissions = targetM && runtimeM;
      mTargetSdkVersion = info.applicationInfo.targetSdkVersion;
    } catch (final PackageManager.NameNotFoundException e) {
      mErrorReporter.warn(TAG, "Could not get package info for package: " + mPackageName);
    }
    mReleaseHandler =
        mUseRuntimePermissions ? new RuntimeReleaseHandler(this) : new LegacyReleaseHandler(this);
    mNetworkHandler =
        mUseRuntimePermissions
            ? new RuntimeNetworkStateSetter(this)
            : new LegacyNetworkStateSetter(this);

    // The order matters: configureDialogs dereferences the dialogs that createDialogs builds, and
    // handleLaunchIntent may show them.
    createDialogs();
    configureDialogs();
    handleLaunchIntent();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resubscribes to the update whose observation onPause stopped; there is nothing to observe
    // until mUpdate is set.
    if (mUpdate != null) {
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
    // Dismisses the dialogs so none stays shown on the destroyed activity's window.
    dismissDialogs();
  }

  /**
   * Null checks are needed because onCreate can finish early, before createDialogs runs, and
   * onDestroy still calls this.
   */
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
    // mDownloadDialog and mNetworkDialog are the same class; configureDialogs gives them different
    // text and listeners.
    mDownloadDialog = new InstallDownloadDialog(this);
    mAccessDialog = new InstallPermissionsDialog(this);
    mNetworkDialog = new InstallDownloadDialog(this);
    mInstallProgressDialog = new InstallProgressDialog(this);

    mFailedDialog = new InstallFailureDialog(this, false);
    mUnavailableDialog = new InstallFailureDialog(this, false);
    mNetworkFailedDialog = new InstallFailureDialog(this, false);
  }

  /** Configures all dialogs used by this activity. */
  private void configureDialogs() {
    // Reads mAppInfo, so it runs only after onCreate has confirmed the app is preloaded.
    // resetDialogs calls it again to return the reused dialog objects to this initial setup.
    mDownloadDialog.setTitle(mAppInfo.nameResId);
    mDownloadDialog.setDescription(getString(mAppInfo.nameResId));
    mDownloadDialog.setCancelable(true);
    mDownloadDialog.setCanceledOnTouchOutside(false);
    if (mUseRuntimePermissions) {
      mDownloadDialog.setPrimaryText(R.string.appmanager_install_download_and_install);
    } else {
      mDownloadDialog.setPrimaryText(R.string.appmanager_install_download);
    }
    mDownloadDialog.setPrimaryCallback(this::onDownloadClicked);
    mDownloadDialog.setOnCancelListener(this);

    mAccessDialog.setIconResource(mAppInfo.iconResId);
    mAccessDialog.setTitle(mAppInfo.nameResId);
    mAccessDialog.setCancelable(true);
    mAccessDialog.setCanceledOnTouchOutside(false);
    // The access dialog starts in LOADING mode until release info arrives.
    mAccessDialog.setMode(InstallPermissionsDialog.Mode.LOADING);
    mAccessDialog.setSubtitleResource(R.string.appmanager_install_needs_access_to);
    mAccessDialog.setPrimaryText(R.string.appmanager_install_accept_and_install);
    mAccessDialog.setPrimaryVisible(true);
    mAccessDialog.setRetryListener(new AccessCallback(this));
    mAccessDialog.setOnCancelListener(new DialogCancelHandler(this));

    mNetworkDialog.setTitle(mAppInfo.nameResId);
    mNetworkDialog.setCancelable(true);
    mNetworkDialog.setCanceledOnTouchOutside(false);
    mNetworkDialog.setDescription(getString(R.string.appmanager_use_network));
    mNetworkDialog.setPrimaryText(R.string.appmanager_use_any_network);
    mNetworkDialog.setPrimaryVisible(true);
    mNetworkDialog.setSecondaryText(R.string.appmanager_network_use_wifi_only);
    mNetworkDialog.setSecondaryVisible(true);
    mNetworkDialog.setSubtitle(getString(R.string.appmanager_use_network_warning));
    mNetworkDialog.setOnCancelListener(new NetworkCancelHandler(this));
    mNetworkDialog.setSecondaryClickListener(new NetworkWifiHandler(this));
    mNetworkDialog.setPrimaryClickListener(new NetworkAnyHandler(this));

    mInstallProgressDialog.setTitle(mAppInfo.nameResId);
    mInstallProgressDialog.setCancelable(true);
    mInstallProgressDialog.setCanceledOnTouchOutside(false);
    mInstallProgressDialog.setOnCancelListener(this);
    mInstallProgressDialog.setListener(this);
    // Clears any earlier progress so that a reconfigured dialog starts empty.
    mInstallProgressDialog.reset();

    mFailedDialog.setTitle(mAppInfo.nameResId);
    mFailedDialog.setCancelable(true);
    mFailedDialog.setCanceledOnTouchOutside(false);
    mFailedDialog.setDescription(getString(R.string.appmanager_install_failed));
    mFailedDialog.setPrimaryButtonText(R.string.appmanager_install_failed_retry);
    mFailedDialog.setPrimaryButtonVisible(true);
    mFailedDialog.setPrimaryCallback(new FailedRetryHandler(this));
    mFailedDialog.setSecondaryButtonText(R.string.appmanager_install_failed_retry_later);
    mFailedDialog.setOnCancelListener(this);

    mUnavailableDialog.setTitle(mAppInfo.nameResId);
    mUnavailableDialog.setCancelable(true);
    mUnavailableDialog.setCanceledOnTouchOutside(false);
    mUnavailableDialog.setOnCancelListener(this);
    mUnavailableDialog.setDescription(getString(R.string.appmanager_install_not_available));
    mUnavailableDialog.setSecondaryButtonText(R.string.appmanager_install_failed_accept);

    mNetworkFailedDialog.setTitle(mAppInfo.nameResId);
    mNetworkFailedDialog.setCancelable(true);
    mNetworkFailedDialog.setCanceledOnTouchOutside(false);
    mNetworkFailedDialog.setOnCancelListener(this);
    mNetworkFailedDialog.setDescription(getString(R.string.appmanager_install_network_failed));
    mNetworkFailedDialog.setSecondaryButtonText(R.string.appmanager_install_failed_accept);
    mNetworkFailedDialog.setPrimaryButtonVisible(true);
    mNetworkFailedDialog.setPrimaryButtonText(R.string.appmanager_install_failed_retry);
    mNetworkFailedDialog.setPrimaryCallback(new NetworkFailedHandler(this));
  }

  private void handleLaunchIntent() {
    // A true "failed" extra skips the update query and opens the retry dialog at once.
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
    // queryUpdates submits the query to the background executor straight away. The runner then
    // hands its outcome, together with the package name, to UpdateFetchCallback.
    mTaskRunner.<List<UpdateInfo>>forFuture(queryUpdates(packageName))
        .withName("fetch_update_info")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .withDefaults()
        .start(new UpdateFetchCallback(this, packageName));
  }

  private ListenableFuture<List<UpdateInfo>> queryUpdates(String packageName) {
    return mBackgroundExecutor.submit(
        new UpdateQueryCallback(this, packageName));
  }

  /**
   * findLatestRelease selects from the fetched list for this package. A null result starts the
   * download flow, and anything else starts the progress flow.
   */
  void onUpdatesFetched(List<UpdateInfo> updates, String packageName) {
    mUpdate = UpdateServiceClient.findLatestRelease(updates, packageName);
    if (mUpdate == null) {
      showNoUpdate();
    } else {
      onUpdateFound();
    }
  }

  /**
   * The download dialog is shown and the release fetch starts at the same moment, so the info
   * loads while the dialog is visible.
   */
  final void showNoUpdate() {
    logEvent(UiEvents.uiInstallFlowStarted);
    mDownloadDialog.show();
    fetchReleaseInfo(mAppInfo);
  }

  /**
   * Fetches the release info for the app.
   *
   * @param appInfo The source package info.
   */
  private void fetchReleaseInfo(final PreloadedApp appInfo) {
    // Sets LOADING before each fetch, so a retry through reloadAppInfo does not show the previous
    // result while the new one loads.
    showLoading();
    mTaskRunner.<ReleaseInfo>forFuture(queryReleaseInfo(appInfo))
        .withName("fetch_release_info")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .withDefaults()
        .start(new ReleaseFetchCallback(this));
  }

  private ListenableFuture<ReleaseInfo> queryReleaseInfo(PreloadedApp appInfo) {
    return mBackgroundExecutor.submit(
        new ReleaseQueryCallback(this, appInfo));
  }

  private void showLoading() {
    mAccessDialog.setMode(InstallPermissionsDialog.Mode.LOADING);
  }

  /**
   * Hands the fetched release info to the release handler.
   *
   * @param releaseInfo The fetched release info.
   */
  void handleReleaseInfo(@Nullable ReleaseInfo releaseInfo) {
    // mReleaseHandler is assigned in onCreate; the check throws if a result arrives before that.
    Preconditions.checkNotNull(mReleaseHandler);

    // A null release is logged as a warning and routed to onNoRelease rather than onRelease.
    if (releaseInfo == null) {
      mErrorReporter.warn(TAG, "No release info for " + mPackageName);
      mReleaseHandler.onNoRelease();
    } else {
      mReleaseHandler.onRelease(releaseInfo);
    }
  }

  void handleFetchError(Throwable throwable) {
    Preconditions.checkNotNull(mReleaseHandler);
    // Network exceptions are kept out of the error reports but still reach the handler, so the UI
    // reacts to them the same way.
    if (!mErrorFilter.isNetworkException(throwable)) {
      // Log an error if it is not filtered out.
      mErrorReporter.reportException(TAG, throwable);
    }
    mReleaseHandler.onError(throwable);
  }

  /** Starts observing the found update and shows its progress. */
  private void onUpdateFound() {
    logEvent(UiEvents.uiProgressFlowStarted);

    // After onInstallRequested clears mUpdate, this skips observation and only logs the event and
    // shows the progress dialog.
    if (mUpdate != null) {
      observeUpdate(mUpdate);
    }

    showInstallProgress();
  }

  void observeUpdate(UpdateInfo update) {
    // A final update is handled at once with no subscription. handleUpdateState reads mUpdate, not
    // this argument, and both callers in this class pass mUpdate.
    if (update.isFinal()) {
      // The update has already finished.
      handleUpdateState();
    } else {
      // Listen for progress updates.
      // The subscription is kept so releaseUpdateSubscription can end it on pause or on reaching a
      // terminal state.
      mUpdateSubscription = mProgressTracker.create(update);
      mUpdateSubscription.startTrackingChanges(mListener);
      // Start listening to lifecycle updates.
      mUpdateManager.addListener(mUpdateListener);
    }
  }

  private void stopObservingUpdate() {
    // Unregisters the lifecycle listener, then stops the progress tracker. The tracker step is a
    // no-op when nothing is being tracked.
    mUpdateManager.removeListener(mUpdateListener);
    releaseUpdateSubscription();
  }

  /**
   * Clearing the field makes a second call do nothing, and it lets the next observeUpdate create a
   * fresh tracker.
   */
  private void releaseUpdateSubscription() {
    if (mUpdateSubscription != null) {
      mUpdateSubscription.stopTrackingChanges();
      mUpdateSubscription = null;
    }
  }

  /** Handles the update reaching its terminal state. */
  final void handleUpdateState() {
    // Observation stops even if the state turns out not to be final. In that case the dialog is
    // left as it is.
    if (mUpdate != null) {
      // Stop observing the update.
      stopObservingUpdate();

      final UpdateState state = mUpdate.getState();
      // Every final state first marks the dialog COMPLETED. SUCCESS keeps the dialog open so
      // onOpenAppClicked can launch the app, FAILED swaps it for the retry dialog, and CANCELED
      // finishes the activity.
      if (state.isFinal()) {
        mInstallProgressDialog.setState(InstallProgressState.COMPLETED);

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
    // A click before the update has finished successfully is ignored.
    if (mUpdate != null && mUpdate.isFinal()
        && mUpdate.getState() == UpdateState.SUCCESS) {
      launchInstalledApp();
      finish();
    }
  }

  private void showInstallProgress() {
    mInstallProgressDialog.show();
  }

  /**
   * Maps update states onto the three dialog states. VERIFYING and QUEUED_INSTALL pin the bar at
   * 100, and any state not listed leaves the dialog unchanged.
   */
  void onUpdateStateChanged(
      UpdateInfo update,
      Optional<DownloadProgress> progressUpdate) {
    final UpdateState state = update.getState();
    final boolean hasTotalSize = update.getSnapshot().getReleaseFileSize(0L) > 0L;

    if (state == UpdateState.QUEUED_DOWNLOAD) {
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
    } else if (state == UpdateState.DOWNLOADING) {
      mInstallProgressDialog.setState(InstallProgressState.DOWNLOADING);
      if (progressUpdate.isPresent()) {
        updateDownloadProgress(update, progressUpdate.get());
      }
    } else if (state == UpdateState.VERIFYING) {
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

  private void updateDownloadProgress(UpdateInfo update, DownloadProgress progressUpdate) {
    switch (progressUpdate.getReason()) {
      case 4:
        switch (progressUpdate.getStatus()) {
          default:
            break;
        }
        break;
      default:
        break;
    }
    // A non-positive total from the download falls back to the release file size on the update's
    // snapshot, with the current size passed to that call.
    long size = progressUpdate.getTotalBytes();
    if (size <= 0) {
      size = update.getSnapshot().getReleaseFileSize(size);
    }
    // Worked example: 2,500 of 10,000 bytes gives 2,500 * 100 / 10,000 = 25. A negative byte count
    // is clamped to 0, and an unknown size sets no progress at all.
    long progress = progressUpdate.getCurrentBytes();
    // A size of zero is unknown and cannot be used as a divisor.
    if (size > 0) {
      progress = progress < 0 ? 0 : progress;
      final long percentage = progress * 100L / size;
      mInstallProgressDialog.setProgress((int) percentage);
    }
  }

  /** Displays the download failure view. */
  public void showFailure() {
    logEvent(UiEvents.uiRetryFlowStarted);

    mFailedDialog.show();
  }

  public void checkNetworkAndInstall() {
    // Example: an active Wi-Fi network switches to the any-network policy without asking, while no
    // active network or a mobile one shows mNetworkDialog so the user can choose.
    final NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
    if (activeInfo != null && activeInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
      switchToAnyNetwork();
    } else {
      mNetworkDialog.show();
    }
  }

  /** Called on the wifi-only selection. */
  public void switchToWifiOnly() {
    dismissDialog(mNetworkDialog);
    // onInstallRequested maps option 3 to DownloadNetworks.WIFI.
    mNetworkPolicy = 3;
    mNetworkHandler.setNetworkPolicy(mNetworkPolicy);
  }

  /** Called on the any network selection. */
  public void switchToAnyNetwork() {
    dismissDialog(mNetworkDialog);
    // Any value other than 3 is mapped to DownloadNetworks.ALL by onInstallRequested.
    mNetworkPolicy = 2;
    mNetworkHandler.setNetworkPolicy(mNetworkPolicy);
  }

  @Override
  public void onDownloadClicked() {
    logEvent(UiEvents.onDownload);

    // The runtime path goes straight to the network check. The legacy path shows the access dialog
    // first, and its accept button leads to the same check through onAcceptClicked.
    if (mUseRuntimePermissions) {
      checkNetworkAndInstall();
    } else {
      mAccessDialog.show();
    }
  }

  /**
   * Without fetched release info there is nothing to install, so only the progress dialog is
   * shown.
   */
  public void startUserInstall(int installOptions) {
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
    // Dismissing and reconfiguring returns every reused dialog to its initial setup before the
    // download dialog reappears, which puts the access dialog back into loading and clears the
    // progress.
    resetDialogs();
    logEvent(UiEvents.onRetry);
    mDownloadDialog.show();

    // Fetches the release info again, which calls showLoading first.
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
    logEvent(UiEvents.onCanceled);

    // Cancels the package's updates before finishing, so the install does not continue after the
    // activity has closed.
    mUpdateManager.cancelPackageUpdates(mPackageName, "User requested from InstallActivity.");
    finish();
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    // Cancelling any dialog that registered this activity as its cancel listener finishes the
    // activity.
    finish();
  }

  /**
   * Starts installing the fetched release.
   *
   * @param installOptions The install options.
   */
  public void onInstallRequested(final int installOptions) {
    // The release must already have been fetched. onInstallRequested is reached from
    // startUserInstall only when mRelease is non-null.
    Preconditions.checkNotNull(mRelease);
    logEvent(UiEvents.onInstall);
    // Option 3 requests a download over WIFI only; every other value, such as 2, requests ALL.
    Extras options = UpdateInfo.newBuilder()
        .setReleaseNetwork(installOptions == 3 ? DownloadNetworks.WIFI : DownloadNetworks.ALL)
        .build();
    final ListenableFuture<UpdateInfo> result = mUpdateManager
        .installRelease(mRelease, Policy.USER_INITIATED, options);
    // Clearing mUpdate means onUpdateFound only shows the progress dialog, rather than observing a
    // stale update, until InstallCallback receives the install result.
    mUpdate = null;

    onUpdateFound();

    final InstallCallback installCallback = new InstallCallback(InstallActivity.this);

    mTaskRunner.<UpdateInfo>forFuture(result)
        .withName("install_application")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .withDefaults()
        .start(installCallback);
  }

  /**
   * Hands the update id and the app's display resources to InstallNotificationService with the
   * track_update action. A null component from startService means no service was found, and that
   * case is reported.
   */
  void startUpdateTracking(long updateId) {
    final Intent intent = new Intent(this, InstallNotificationService.class);
    intent.setAction("track_update");
    intent.putExtra("package_name", mPackageName);
    intent.putExtra("app_name", getString(mAppInfo.nameResId));
    intent.putExtra("app_icon", mAppInfo.iconResId);
    intent.putExtra("notif_icon", mAppInfo.smallIconResId);
    intent.putExtra("update_id", updateId);

    final ComponentName componentName = startService(intent);
    if (componentName == null) {
      mErrorReporter.reportError(TAG, "Failed to start install service.");
    }
  }

  public void launchInstalledApp() {
    final Optional<Intent> intentOptional = mLaunchIntentResolver.resolveLauncherIntent(mPackageName);
    if (!intentOptional.isPresent()) {
      mErrorReporter.warn(TAG, "Failed to resolve default activity.");
    } else {
      final Intent intent = intentOptional.get();
      // Opens the app in a new task of its own, separate from this activity's task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      mActivityLauncher.startActivity(this, intent);
    }
  }

  private void logEvent(EventType event) {
    EventBuilder logger = mAnalyticsLoggerProvider.getLogger(event);
    // Only sampled events get parameters and are logged; other events are dropped.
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

  /**
   * The type parameter ties the class to the context instance passed for injection.
   */
  private static <T extends Context> void injectActivity(final Class<T> clazz, final T context) {
    injectMembers(clazz, context, context);
  }

  private static void injectMembers(
      final Class<?> clazz,
      final Object instance,
      final Context context) {
    // The ErrorReporter and the PackageManager come from this injection context; every other
    // collaborator is looked up by binding key through get.
    final InjectionContext injector = ServiceLocator.get(context);
    // The cast holds because injectActivity, the only caller, passes this activity.
    InstallActivity localInstance = (InstallActivity) instance;
    localInstance.injectDependencies(
        (UpdateServiceClient) get(BindingKeys.UPDATE_MANAGER2, context),
        (ListeningExecutorService) get(BindingKeys.BACKGROUND_EXECUTOR, context),
        (ExecutorService) get(BindingKeys.UI_EXECUTOR, context),
        (ReleaseInfoFetcher) get(BindingKeys.RELEASE_INFO_FETCHER, context),
        (FluentCallbacks) get(BindingKeys.FLUENT_CALLBACKS_ID, context),
        (ErrorReporter) ErrorReporterFactory.getInstance(injector),
        (PackageManager) PackageManagerProvider.get(injector),
        (SingleUpdateProgressTrackerFactory) get(BindingKeys.SINGLE_UPDATE_PROGRESS_TRACKER_FACTORY, context),
        (ActivityNavigator) get(BindingKeys.ACTIVITY_NAVIGATOR, context),
        (PreloadedAppManager) get(BindingKeys.PRELOADED_APP_MANAGER, context),
        (LauncherIntentProvider) get(BindingKeys.LAUNCHER_INTENT_PROVIDER, context),
        (Analytics2Logger) get(BindingKeys.ANALYTICS2_LOGGER_ID, context),
        (ConnectivityManager) get(BindingKeys.CONNECTIVITY_MANAGER, context),
        (NetworkExceptionManager) get(BindingKeys.NETWORK_EXCEPTION_MANAGER, context)
    );
  }

  /**
   * Each call looks up the provider for the key and returns the object it provides.
   */
  private static Object get(int key, Context context) {
    return InjectorRegistry.getProvider(key, context).get();
  }
}
