/*
 * Runs a stub screen that installs or updates one preloaded app by stepping through
 * StubInstallState values. onCreate checks the "package_name" extra against the preloaded-app
 * registry, builds the shared FlowParams, and picks window style and auto-start flags. After that,
 * each step is a handler that sets pendingState and calls dispatchState, which runs the next
 * handler on the same call stack. Background fetches of update info, release info, feature flags
 * and the stub mapping report back on the UI thread through callback objects, which re-enter
 * methods such as onUpdateInfoLoaded and onReleaseInfoLoaded. Those handlers share the fields
 * updateInfo, releaseInfo, launchParams and allowMeteredDownload, so the order in which they are
 * set and cleared decides which branch later states take.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.sso.StringPair;
import com.facebook.oxygen.appmanager.ui.appdetails.AppDetailsFragment;
import com.facebook.oxygen.appmanager.ui.autostart.AutostartPolicy;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory;
import com.facebook.oxygen.appmanager.ui.dialog.NetworkFailureDialogFragment;
import com.facebook.oxygen.appmanager.ui.dialog.RetryDialogFragment;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosCallbacks;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosState;
import com.facebook.oxygen.appmanager.ui.installtracking.InstallCounters;
import com.facebook.oxygen.appmanager.ui.installtracking.ReferrerLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.AnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.appmanager.ui.landing.fetch.InstallFlowLauncher;
import com.facebook.oxygen.appmanager.ui.landing.fetch.ReleaseInfoFetcher;
import com.facebook.oxygen.appmanager.ui.landing.formatting.ReleaseSizeFormatter;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.localeselector.LocaleSelectorManager;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.notification.NotificationFlowType;
import com.facebook.oxygen.appmanager.ui.notification.UpdateNotifier;
import com.facebook.oxygen.appmanager.ui.offline.OfflineInstallListener;
import com.facebook.oxygen.appmanager.ui.offline.OfflineInstallListeners;
import com.facebook.oxygen.appmanager.ui.offline.OfflineInstallStateTracker;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.progress.DownloadProgress;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressDisplayHelper;
import com.facebook.oxygen.appmanager.ui.progress.ProgressStore;
import com.facebook.oxygen.appmanager.ui.updateprogress.UpdateProgressFragment;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.experiments.CardFlags;
import com.facebook.oxygen.appmanager.ui.experiments.CacheFlags;
import com.facebook.oxygen.appmanager.ui.experiments.LoggingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.PollingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.SecureFlags;
import com.facebook.oxygen.appmanager.ui.experiments.SizeFlags;
import com.facebook.oxygen.appmanager.ui.experiments.TimingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.ToggleFlagsB;
import com.facebook.oxygen.appmanager.universalstub.StubPackageMappings;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.network.NetworkChecker;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.util.memory.DeviceMemory;
import com.facebook.oxygen.common.util.network.NetworkUtil;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;
import com.facebook.oxygen.sdk.app.intent.sso.SsoIntentBuilder;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.secure.uri.SecureUri;
import com.facebook.storage.external.ExternalStorage;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Implements several listener interfaces so that dialogs, fragments, the locale selector and the
 * offline-install tracker can call straight back into the flow. Every piece of flow state is kept
 * in instance fields of this one object. The package-private fields can be reached from other
 * classes in the same package, as the language allows.
 */
public class StubInstallActivity extends AuditedFragment implements
    DialogInterface.OnCancelListener,
    EarlyTosCallbacks,
    InputListener,
    LoadingCallback,
    OfflineInstallListener,
    InstallProgressDisplayHelper.InstallProgressListener {

  /**
   * Receives the set of updates that a cancel request touched. CancelResultHandler only calls it
   * when that set is non-null and non-empty.
   */
  interface CancelResultListener {
    void onResult(Set<UpdateInfo> result);
  }

  private static final String TAG = "StubInstallActivity";

  /**
   * Fragment-manager tags for the dialogs this screen shows. dismissDialog finds a dialog by tag,
   * so the show call and the matching dismiss call must use the same constant.
   */
  private static final String PERMISSIONS_DIALOG_TAG = "PermissionsDialogFragment";
  private static final String INSTALLER_ENABLE_DIALOG_TAG = "InstallerEnableDialogFragment";
  private static final String FAILURE_DIALOG_TAG = "FailureDialogFragment";
  private static final String RETRY_DIALOG_TAG = "RetryDialogFragment";
  private static final String EARLY_TOS_DIALOG_TAG = "EarlyTosDialogFragment";
  private static final String CANCEL_DIALOG_TAG = "CancelUpdateDialogFragment";
  private static final String ENABLE_NETWORK_FRAGMENT = "NetworkSelectionDialogFragment";
  private static final String UNIVERSAL_UPGRADE_DOWNGRADE_DIALOG_TAG = "UniversalUpgradeDowngradeDialogFragment";
  private static final String TRY_FB_LITE_DIALOG_TAG = "TryFbLiteDialogFragment";
  private static final String PREDETECTION_DIALOG_TAG = "PredetectionUpsellDialogFragment";

  /**
   * Referrer values that serve two purposes. They are passed as the last argument to
   * scheduleRetryNotification, and handleNotificationRedirect compares the "referrer" extra
   * against them when the screen is opened again.
   */
  private static final String FAIL_RETRY_NOTIFICATION = "fail_retry_notification";
  private static final String CANCEL_RETRY_NOTIFICATION = "cancel_retry_notification";
  private static final String LEAVE_RESTRICTION_NOTIFICATION = "leave_restriction_notification";
  /**
   * Preference key that holds the wall-clock millisecond time at which an install or update was
   * last started. A stored 0, or no entry at all, means that no start has been recorded.
   */
  private static final String UPDATE_TIMESTAMP_PREFS_KEY =
      "om_select_update_or_new_install_timestamp_prefs_key";
  /**
   * The "post_install_sso" extra must equal this string exactly, compared case-sensitively, for
   * post-install SSO to be turned on. A missing extra turns it off.
   */
  private static final String INTERNAL_SSO_ENABLED = "enabled";
  private static final String EXTRA_INTENT_SENDER = "intent_sender";
  private static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
  private static final String FB4A = "com.facebook.katana";
  private static final String FB_LITE = "com.facebook.lite";
  private static final String MSITE_SRC = "msite_diode";
  private static final String MSG_REDIRECT_URI =
      "fb-messenger-secure://threads/?src=oxygen_sso&is_msite_sso_eligible=1&entry_point=oxygen_msite&ref=oxygen_msite&app_id=YOUR_APP_ID";
  private static final String UI_STUB = "stub";
  private static final String FB4A_UPSELL_ON_LAUNCH = "fb4a_stub_upsell_on_launch";
  /**
   * 259200000 ms is 72 hours. checkMetaDataSanity compares the absolute gap between now and the
   * last flag sync against this value, so a clock that has moved backwards by more than 72 hours
   * also triggers a fetch.
   */
  private static final long GATEKEEPERS_INTERVAL_MS = 259200000L;
  /**
   * Compared with the total memory in gigabytes. Only a device with 1.5 or less passes this upsell
   * condition, so 1.5 qualifies and 2.0 does not.
   */
  private static final float UPSELL_MEMORY_THRESHOLD = 1.5F;
  /**
   * Request code shared by finishActivity and onActivityResult. Only results that arrive with this
   * code change the tracked update.
   */
  private static final int CANCEL_REQUEST_CODE = 1;

  // used to decide whether to autoStart the stub or not
  private boolean autoStartInstallFlag;
  /**
   * Set in onCreate only when auto-start applies and the banner flag is enabled. Both flags are
   * passed to shouldAutostart, which makes the final decision.
   */
  private boolean autoStartStubFlag;

  // flag to control for downloading metered release
  boolean allowMeteredDownload = false;
  /**
   * A single observer instance, added in onUpdateInfoChanged and removed in detachProgress.
   * Because it is the same object, each removeListener call matches the earlier addListener call.
   */
  private final UpdateInfoListener updateListener = new UpdateInfoObserver();

  /**
   * Counts predetection dialogs shown by this activity instance only. It is not stored anywhere,
   * so a new instance starts again from 0. It is compared against getMaxItems.
   */
  private int predetectionShownCount = 0;

  /**
   * The state that was last handled. pendingState holds the state requested next. dispatchState
   * copies pendingState into state before running the matching handler.
   */
  private StubInstallState state;
  private StubInstallState pendingState;

  /**
   * Creates and finds the fragments inside the detail frame. It is set in onCreate, and several
   * handlers dereference it without a null check, so they must run after onCreate.
   */
  LandingFragmentFactory uiController;
  private PreloadedApp preloadedApp;
  /**
   * The flow parameters shared by every step. Their package name can be swapped by
   * applyStubMapping, while the package label keeps the value set in onCreate.
   */
  FlowParams launchParams;
  private FlowEventLogger analyticsLogger;
  /**
   * Taken from the "override_app_detail_ui_type" extra, with 0 as the default. It is passed
   * unchanged to the fragment factory.
   */
  private int overrideUiType;

  /**
   * Built in onCreate for the package label and rebuilt in applyStubMapping. Install and restart
   * calls always go through whichever instance is current at that moment.
   */
  private InstallFlowLauncher installFlowController;
  UpdateInfo updateInfo;
  ReleaseInfo releaseInfo;

  /**
   * Each dependency is looked up from InjectorRegistry by its binding key and fetched with get()
   * at the point of use.
   */
  private final Provider<PreloadedAppManager> preloadedAppsRegistry =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this);
  private final Provider<FluentCallbacks> callbackDispatcher =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
  final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<ListeningExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<ExecutorService> executorService =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);
  final Provider<UpdateInfoStore> updateBridge =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, this);
  final Provider<ReleaseProtocolClient> releaseInfoFetcher =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this);

  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  final Provider<NetworkExceptionManager> networkErrors =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, this);
  private final Provider<ActivityNavigator> activityLauncher =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);
  private final Provider<UpdateServiceClient> updateOperations =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, this);
  private final Provider<LauncherIntentProvider> defaultActivityResolver =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.LAUNCHER_INTENT_PROVIDER, this);
  final Provider<FeatureFlags> gatekeeperCache =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this);
  final Provider<NetworkChecker> networkChecker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_CHECKER, this);

  private final Provider<StubRedirectManager> redirectManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.STUB_REDIRECT_MANAGER, this);
  final Provider<SharedPreferences> prefs =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this);

  private final Provider<Clock> clock =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, this);
  private final Provider<SdkStatusCollector> installerStatus =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, this);
  private final Provider<EarlyTosState> tosManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.EARLY_TOS_STATE, this);
  private final Provider<FirstPartyDetector> firstPartyPolicy =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_DETECTOR, this);

  private final Provider<LocaleSelectorManager> localeSelector =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCALE_SELECTOR_MANAGER, this);

  /**
   * Unlike the surrounding fields, this one is obtained through getLazy, but it is still held and
   * used as a Provider.
   */
  private final Provider<OfflineInstallStateTracker> offlineController =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.OFFLINE_INSTALL_STATE_TRACKER, this);

  final Provider<ReleaseSizeFormatter> statusTextFormatter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_SIZE_FORMATTER, this);

  private final Provider<LandingFragmentFactoryProvider> fragmentFactory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.LANDING_FRAGMENT_FACTORY_PROVIDER, this);
  private final Provider<FlowEventLoggerProvider> analyticsFactory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);
  private final Provider<InstallDialogFactory> dialogFactory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_DIALOG_FACTORY, this);
  private final Provider<AutostartPolicy> installDispatcher =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.AUTOSTART_POLICY, this);
  final Provider<LocalApkManager> localApkRegistry =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCAL_APK_MANAGER, this);
  private final Provider<InstallFlowLauncher.InstallFlowLauncherProvider> flowFactory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_FLOW_LAUNCHER_PROVIDER, this);
  private final Provider<ReleaseInfoFetcher> releaseInfoProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_INFO_FETCHER, this);
  private final Provider<OfflineInstallListeners> connectivityMonitor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.OFFLINE_INSTALL_LISTENERS, this);
  private final Provider<ConnectivityChecker> downloadController =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this);
  private final Provider<SizeFlags> dimensionConverter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SIZE_FLAGS, this);

  private final Provider<InstallCounters> upsellTracker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_COUNTERS, this);
  private final Provider<TimingFlags> upsellConfig =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.TIMING_FLAGS, this);
  private final Provider<DeviceMemory> deviceScoreProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_MEMORY, this);
  private final Provider<NetworkUtil> networkUtil =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_UTIL, this);
  private final Provider<ToggleFlagsB> featureGate =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.TOGGLE_FLAGS_B, this);
  final Provider<ProgressStore> progressStore =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PROGRESS_STORE, this);
  private final Provider<LoggingFlags> offlineFeatureFlag =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.LOGGING_FLAGS, this);
  private final Provider<ProcessAuditor> processAuditor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);

  private final Provider<UpdateNotifier> updateNotifier =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_NOTIFIER, this);
  private final Provider<SecureFlags> retryNotificationConfig =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SECURE_FLAGS, this);
  private final Provider<CacheFlags> cancelNotificationConfig =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CACHE_FLAGS, this);

  private final Provider<PollingFlags> leaveRestrictionConfig =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.POLLING_FLAGS, this);

  private final Provider<CardFlags> predetectionConfig =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CARD_FLAGS, this);
  private final Provider<AnalyticsLogger> xappTracker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.STUB_INSTALL_ANALYTICS_LOGGER, this);

  /**
   * A Handler built with no arguments attaches to the Looper of the thread that constructs the
   * activity. onStop clears all its callbacks, which drops the 2000 ms auto-start step if it has
   * not run yet.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Tracks changes to stored updates but acts only on the update this screen is following. The
   * created, deleted and module callbacks do nothing.
   */
  class UpdateInfoObserver implements UpdateInfoListener {
    final StubInstallActivity activity = StubInstallActivity.this;

    private UpdateInfoObserver() {}

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {
      //Do nothing
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {
      //Do nothing
    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> dirtyColumns) {
      // Ignores changes when no update is tracked, or when the change belongs to another update
      // id. This keeps progress from other packages or other attempts from affecting this screen.
      if (StubInstallActivity.this.updateInfo == null
          || StubInstallActivity.this.updateInfo.getUpdateId() != updateInfo.getUpdateId()) {
        return;
      }

      // Once the tracked update can no longer be cancelled, the cancel dialog is removed, along
      // with any activity started with CANCEL_REQUEST_CODE.
      if (!updateInfo.isCancelable()) {
        dismissCancelDialog();
      }

      // A final state is handed to the UI_EXECUTOR binding as an OperationCompletedTask rather
      // than being handled on the listener's calling thread.
      if (updateInfo.isFinal()) {
        executorService.get().execute(new OperationCompletedTask(this));
      }
    }

    @Override
    public void onModuleChanged(
      UpdateInfo updateInfo,
      UpdateModuleInfo updateModuleInfo,
      Set<String> dirtyColumns) {
      // Do nothing
    }
  }

  /**
   * Runs the handler for pendingState unless it equals the current state. Handlers usually set the
   * next state and call this method again, so a chain runs synchronously. For example, LAUNCH runs
   * handleLaunch, which requests CHECK_EARLY_TOS and runs handleEarlyTos within the same call.
   * Asking again for the state that is already current does nothing; calling markFailed twice
   * shows the failure dialog only once.
   */
  final void dispatchState() {
    DebugLogger.debug(TAG, "current state: %s next state: %s", state, pendingState);
    if (state == pendingState) {
      // state already handled
      return;
    }

    // The state is updated before the handler runs. A nested dispatchState inside the handler
    // therefore compares against the new state, which stops the same step from running twice.
    state = pendingState;

    switch (state) {
      case LAUNCH:
        handleLaunch();
        break;
      case CHECK_EARLY_TOS:
        handleEarlyTos();
        break;
      case CHECK_INSTALLER_STATUS:
        checkInstallerStatus();
        break;
      case INSTALLER_RECOVERED:
        onInstallerRecovered();
        break;
      case INSTALLER_RECOVERY:
        showInstallerEnableDialog();
        break;
      case INSTALLER_MISSING:
        handleInstallerMissing();
        break;
      // A failed operation is counted in the install counters before the retry UI is shown.
      case RETRY:
        upsellTracker.get().recordInstallFail(launchParams.getPackageName());
        retryLaunch();
        break;
      case PRE_RETRY:
        handlePreRetry();
        break;
      case META_DATA_SANITY_CHECK:
        checkMetaDataSanity();
        break;
      // Starts two independent background fetches. The bundled one returns at once unless
      // progressStore has an entry for this package. The callbacks for each fetch then choose the
      // next state.
      case LOCAL_META_DATA_FETCH:
        fetchUpdateInfo(launchParams.getPackageName());
        fetchBundledUpdateInfo(launchParams.getPackageName());
        break;
      case REMOTE_META_DATA_FETCH:
        fetchRemoteMetaData();
        break;
      case REDIRECT:
        handleRedirect();
        break;
      case NETWORK_FAILURE:
        handleNetworkFailure();
        break;
      case FETCH_UNIVERSAL_STUB_MAPPING:
        fetchStubMapping();
        break;
      case GATEKEEPER_FETCH:
        fetchGatekeeper();
        break;
      case CHECK_REDIRECT_STATE:
        checkRedirectState();
        break;
      case UNIVERSAL_UPGRADE_DOWNGRADE:
        showUniversalUpgradeDialog();
        break;
      case PERMISSIONS:
        showPermissionsDialog();
        break;
      case INSTALLED:
        handleInstalled();
        break;
      case FAILED:
        handleFailure();
        break;
      // An idle state. The next transition comes from a user callback such as setLoading, onShow
      // or onAccepted.
      case READY:
        break;
      case CONSISTENCY_CHECK:
        handleConsistencyCheck();
        break;
      case WAITING_FOR_RELEASE_INFO:
        handleWaitingForRelease();
        break;
      case DOWNLOADING:
        startDownload(allowMeteredDownload);
        break;
      case INITIATE_UPDATE_OR_NEW_INSTALL:
        startInstallOrUpdate();
        break;
      case UPDATE:
        handleUpdateState();
        break;
      case OPERATION_COMPLETED:
        handleOperationCompleted();
        break;
      case UPDATE_STARTED:
        startUpdateFlow(allowMeteredDownload);
        break;
      case UPDATE_RESTARTED:
        restartUpdateFlow(allowMeteredDownload);
        break;
      // Any state value without a case is logged as a warning and ends at the failure dialog.
      default:
        errorReporter.get().logWarning(
            "StubInstallActivity_UNKNOWN_STUB_INSTALL_STATE",
            "Unknown state for stub install activity: " + state);
        showFailureDialog();
        break;
    }
  }

  /**
   * Only records the requested state; it does not dispatch it. Callers follow it with
   * dispatchState, and the write is synchronized on this activity.
   */
  synchronized void setPendingState(StubInstallState state) {
    this.pendingState = state;
  }

  /**
   * Catches every exception, including one thrown by the error logger itself. A fault in auditing
   * can therefore never interrupt onCreate.
   */
  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void recordAuditEvent(String event) {
    try {
      processAuditor.get().recordCounter(TAG, event, ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter.get().logError(
            "StubInstallActivity_PROCESS_AUDITOR_CRASHED", getClass().getName(), e);
      } catch (Exception ee) {
        // ignored, the installation continues
      }
    }
  }

  /**
   * The order of steps matters. applyWindowSetup sets the theme before any content view exists,
   * and the method finishes early, without building launchParams, when the package name is missing
   * or does not belong to a preloaded app.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    recordAuditEvent("onCreate");
    applyWindowSetup();
    Intent intent = getIntent();

    // App-link extras are unpacked into the intent before any other extra is read. This lets
    // package_name and the other fields below see the unpacked values.
    if (AppLinkIntentHelper.hasAppLinkBundle(intent)) {
      AppLinkIntentHelper.unpackAppLinkExtras(intent);
    }

    String packageName = intent.getStringExtra("package_name");

    if (packageName == null) {
      errorReporter.get().logSoft("StubInstallActivity_MISSING_PACKAGE_NAME", "Missing package name for install");
      finish();
      return;
    }

    PreloadedApp preloadedApp = preloadedAppsRegistry.get().getPreloadedApp(packageName);
    if (preloadedApp == null) {
      errorReporter.get().logSoft(
          "StubInstallActivity_INVALID_APP_REQUEST",
          "Non-preloaded app requested: " + packageName);
      finish();
      return;
    }

    this.preloadedApp = preloadedApp;
    boolean preload = this.preloadedApp.preload;

    boolean update = intent.getBooleanExtra("update_flow", false);
    String referrer = intent.getStringExtra("referrer");
    String utmSource = intent.getStringExtra("utm_source");

    // A fresh flow UUID is made on each creation. onUpdateInfoLoaded replaces it with the UUID
    // stored in an existing update snapshot, so a resumed flow keeps its original id.
    String uuid = UUID.randomUUID().toString();
    boolean postInstallSso = INTERNAL_SSO_ENABLED.equals(intent.getStringExtra("post_install_sso"));
    String ssoReferrer = intent.getStringExtra("sso_referrer");
    IntentSender intentSender = getIntentSender();
    overrideUiType = intent.getIntExtra("override_app_detail_ui_type", 0);

    // Auto-start needs three things: no IntentSender, a referrer that is either absent or "stub",
    // and auto-update enabled. For example, a referrer of "fail_retry_notification" turns
    // auto-start off even when the flag is on.
    boolean autoStart = intentSender == null
        && (referrer == null || referrer.equals(UI_STUB))
        && featureGate.get().isAutoUpdateEnabled();

    if (autoStart) {
      // if autostart is on, mark the intent as such (mark both install and stub autostart)
      getIntent().putExtra("auto_start_install", true);
      getIntent().putExtra("auto_start_stub", true);
      autoStartInstallFlag = true;

      if (featureGate.get().isBannerEnabled()) {
        autoStartStubFlag = true;
      }
    }

    FlowParams.Builder launchParameters = new FlowParams.Builder();
    launchParameters
        .setPackageName(packageName)
        .setPreload(preload)
        .setUpdate(update)
        .setUuid(uuid)
        .setPostInstallSso(postInstallSso);

    // The label starts out equal to the package name. applyStubMapping later changes only the
    // package name, so the label keeps the stub package that was launched.
    launchParameters
        .setPackageLabel(packageName);

    if (referrer != null) {
      launchParameters.setSourceA(referrer);
    }

    if (utmSource != null) {
      launchParameters.setSourceB(utmSource);
    }

    // The SSO referrer is stored through setLocale. sendPostInstallSso reads it back with
    // getLocale and sends it as the "referrer" extra.
    if (ssoReferrer != null) {
      launchParameters.setLocale(ssoReferrer);
    }

    launchParams = launchParameters.build();

    setTitle(getString(this.preloadedApp.nameResId));
    applyStatusBarColor();
    applySystemUiFlags();

    // The fragment factory, the analytics logger and the install flow launcher are all created
    // here. Most handlers use them without a null check, so they depend on this setup having run.
    uiController = fragmentFactory.get().createFragmentFactory(getSupportFragmentManager());

    analyticsLogger = analyticsFactory.get().create(launchParams);
    installFlowController = flowFactory.get().setPackageName(launchParams.getPackageLabel()).build();

    if (autoStart) {
      logEvent(UiEvents.onAutoStartIntendedStub);
    }

    // This logs on the intent extra rather than the local autoStart value, so a launching intent
    // that already carries "auto_start_install" is counted here as well.
    if (isAutoStartInstall()) {
      logEvent(UiEvents.onAutoStartIntended);
    }

    logXappFlow(intent);
    handleNotificationRedirect(referrer);
  }

  /**
   * Logs which scheduled notification brought the user back. A null referrer, or one that matches
   * none of the three constants, logs nothing.
   */
  private void handleNotificationRedirect(String referrer) {
    if (referrer == null) {
        return;
      }

      if (referrer.equals(FAIL_RETRY_NOTIFICATION)) {
        logEvent(UiEvents.failRetryNotifShown);
      } else if (referrer.equals(CANCEL_RETRY_NOTIFICATION)) {
        logEvent(UiEvents.cancelRetryNotifShown);
      } else if (referrer.equals(LEAVE_RESTRICTION_NOTIFICATION)) {
        logEvent(UiEvents.leaveRestrictionNotifShown);
      }

  }

  /**
   * Acts only when the intent carries "xapp_flow_id". If the extra's value is null, the event is
   * still logged, but with an empty map, and the id passed to the cross-app tracker is null.
   */
  private void logXappFlow(Intent intent) {
    if (intent != null) {
      // Propagate cross-app flow identifier if available.
      if (intent.hasExtra("xapp_flow_id")) {
        String xappFlowId = intent.getStringExtra("xapp_flow_id");
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        if (xappFlowId != null) {
          builder.put("xapp_flow_id", xappFlowId);
        }
        logEventWithParams(UiEvents.onXappSessionId, builder.build());

        String referrer = intent.getStringExtra("referrer");
        xappTracker.get().logEvent(referrer, launchParams.isUpdate()? "update": "install", xappFlowId, launchParams.getUuid(), launchParams.getPackageName());
      }
    }
  }

  /**
   * On API levels 26 and 27 the method only locks portrait and sets the layout. It skips the theme
   * choice and the dialog sizing below.
   */
  private void applyWindowSetup() {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
      || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(ResourceIds.LayoutRes.activity_directinstall_details);
      return;
    }

    // The theme must be applied before setContentView so that the layout is inflated with it.
    boolean dialog = getIntent().getBooleanExtra("use_dialog_style", false);
    if (dialog) {
      setTheme(ResourceIds.StyleRes.Theme_AppManager_Base_Dialog);
    } else {
      setTheme(ResourceIds.StyleRes.Theme_AppManager_NoActionBar);
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(ResourceIds.LayoutRes.activity_directinstall_details);

    // In dialog style, the fragment frame is resized from the full screen pixel size through
    // SizeFlags scaling. If the frame is not found, no resize happens.
    if (dialog) {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      FrameLayout frameLayout = (FrameLayout) findViewById(ResourceIds.IdRes.directinstall_fragment_frame);
      if (frameLayout != null) {
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
            dimensionConverter.get().scaleWidth(displayMetrics.widthPixels),
            dimensionConverter.get().scaleHeight(displayMetrics.heightPixels)
        ));
      }
    }
  }

  /**
   * The listeners added here are removed again in onStop. onCreate dispatches no state itself; a
   * LaunchStateRunnable is handed to checkJobScheduled here.
   */
  @Override
  protected void onStart() {
    super.onStart();
    logEvent(UiEvents.stubActivityEntered);
    connectivityMonitor.get().addListener(this);
    localeSelector.get().addListener(this);
    offlineController.get().checkJobScheduled(
        launchParams.getPackageName(), this, new LaunchStateRunnable(this));
  }

  /**
   * Stopping clears pending handler posts and detaches progress tracking. In READY, PERMISSIONS or
   * INITIATE_UPDATE_OR_NEW_INSTALL it also forgets the tracked update, so a later observer change
   * finds no update and returns early.
   */
  @Override
  protected void onStop() {
    super.onStop();
    localeSelector.get().removeListener(this);
    connectivityMonitor.get().removeListener(this);
    mainHandler.removeCallbacksAndMessages(null);
    detachProgress();

    if (state == StubInstallState.READY
        || state == StubInstallState.PERMISSIONS
        || state == StubInstallState.INITIATE_UPDATE_OR_NEW_INSTALL) {
      updateInfo = null;
    }
  }

  /**
   * Closes every tagged dialog, and any activity started with CANCEL_REQUEST_CODE, before the
   * activity goes away.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissAllDialogs();
  }

  @Override
  protected void onPause() {
    super.onPause();
    reportPauseState();
  }

  /**
   * Logs the exit point. Missing values become empty strings, and a state that has never been
   * dispatched is logged as "null" through String.valueOf.
   */
  private void reportPauseState() {
    String updateState = updateInfo != null ? updateInfo.getState().toString() : "";
    String currentFragmentName = "";
    final Fragment currentFragment =
        getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.directinstall_fragment_frame);
    if (currentFragment != null) {
      currentFragmentName = com.google.common.base.MoreObjects.firstNonNull(currentFragment.getTag(), "");
    }

    ImmutableMap<String, String> eventData = ImmutableMap.of(
        "stub_stage", String.valueOf(state),
        "current_fragment", currentFragmentName,
        "update_state", updateState);
    logEventWithParams(UiEvents.stubActivityExited, eventData);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume starts a new analytics session id, while the flow UUID stays the same.
    launchParams.setSessionId(UUID.randomUUID().toString());
  }

  /**
   * Three outcomes are possible. No installer info leads to INSTALLER_MISSING. Invalid info leads
   * to INSTALLER_RECOVERY, which shows the enable dialog. Valid info closes that dialog and leads
   * to INSTALLER_RECOVERED.
   */
  private void checkInstallerStatus() {
    if (installerStatus.get().getPreloadSdk().installerInfo == null) {
      setPendingState(StubInstallState.INSTALLER_MISSING);
    } else if (!installerStatus.get().getPreloadSdk().installerInfo.valid) {
      setPendingState(StubInstallState.INSTALLER_RECOVERY);
    } else {
      dismissDialog(INSTALLER_ENABLE_DIALOG_TAG);
      setPendingState(StubInstallState.INSTALLER_RECOVERED);
    }
    dispatchState();
  }

  /**
   * Goes straight to progress UI when the tracked update is mid-operation or an install flow is
   * available. If an offline install is cached, it marks that install pending and waits for
   * release info. Otherwise it starts a fresh metadata pass through PRE_RETRY.
   */
  private void onInstallerRecovered() {
    if ((updateInfo != null && updateInfo.getState().isTransient())
        || installFlowController.isInstallFlowAvailable()) {
      prepareInstallUi();
    } else if (offlineController.get().isCachedScheduled()) {
      offlineController.get().markPending();
      setPendingState(StubInstallState.WAITING_FOR_RELEASE_INFO);
      dispatchState();
    } else {
      setPendingState(StubInstallState.PRE_RETRY);
      dispatchState();
    }
  }

  /**
   * Clears any pending offline mark. A restart flow must resolve the universal stub mapping first;
   * any other flow reads locally stored update info directly.
   */
  private void handlePreRetry() {
    offlineController.get().clearPending();
    boolean restart = launchParams.isRestart();
    if (restart) {
      setPendingState(StubInstallState.FETCH_UNIVERSAL_STUB_MAPPING);
    } else {
      setPendingState(StubInstallState.LOCAL_META_DATA_FETCH);
    }
    dispatchState();
  }

  /**
   * UpdateInfoFetcher runs on the background executor, and UpdateInfoListCallback receives the
   * list on the UI thread, tied to this activity as its owner.
   */
  private void fetchUpdateInfo(String packageName) {
    UpdateInfoListCallback updateInfoCallback = new UpdateInfoListCallback(this, packageName);

    callbackDispatcher.get()
      .createBuilder(fetchUpdateInfoAsync(packageName))
      .withName("fetch_update_info")
      .withOwner(this)
      .onUiThread()
      .addCallback(updateInfoCallback);
  }

  /**
   * ProgressStore.bundledTargets maps a bundled package to its target. A missing target is logged,
   * and no fetch takes place.
   */
  private void fetchBundledUpdateInfo(String packageName) {
    // Only process for bundled packages.
    if (!progressStore.get().hasBundledEntry(packageName)) {
      return;
    }

    final String targetPackageName = ProgressStore.bundledTargets.get(packageName);
    if (targetPackageName == null) {
      errorReporter.get().logWarning(
          "StubInstallActivity_FETCHING_BUNDLED_UPDATE_INFO_FOR_NULL_TARGET",
          "Missing target package name in fetchBundledUpdateInfo for package " + packageName);
      return;
    }

    UpdateInfoCallback updateInfoCallback = new UpdateInfoCallback(this, targetPackageName);

    callbackDispatcher.get()
      .createBuilder(fetchUpdateInfoAsync(targetPackageName))
      .withName("fetch_update_info")
      .withOwner(this)
      .onUiThread()
      .addCallback(updateInfoCallback);
  }

  /**
   * Narrows the stored updates, picks the latest one, and then chooses the next state. For an
   * installed package, a WAITING_APPROVAL update leads to UPDATE, a transient state to
   * CONSISTENCY_CHECK, and a final state to OPERATION_COMPLETED. No update, or any other state,
   * falls back to META_DATA_SANITY_CHECK.
   */
  void onUpdateInfoLoaded(List<UpdateInfo> updateInfos, String packageName) {
    List<UpdateInfo> filteredUpdateInfo = filterUpdateInfos(updateInfos, packageName);

    updateInfo = UpdateServiceClient.findLatestRelease(filteredUpdateInfo, packageName);

    boolean appInstalled;
    try {
      // getPackageInfo throws NameNotFoundException when the package is absent. That case is
      // logged and treated as not installed.
      PackageInfo packageInfo = packageManager.get()
          .getPackageInfo(packageName, PackageManager.GET_META_DATA);
      appInstalled = isPackageInstalled(packageInfo);
    } catch (PackageManager.NameNotFoundException e) {
      errorReporter.get().logError(
          "StubInstallActivity_MISSING_PACKAGE_NAME", e);
      appInstalled = false;
    }

    // An update waiting for approval is kept only while the package is installed. Otherwise it is
    // dropped, and the flow goes back through the sanity check as a new install.
    if (!appInstalled
        && updateInfo != null
        && updateInfo.getState() == UpdateState.WAITING_APPROVAL) {
      updateInfo = null;
    }

    if (updateInfo == null) {
      setPendingState(StubInstallState.META_DATA_SANITY_CHECK);
    } else {
      // The metered choice and the flow UUID are taken from the stored snapshot, so a resumed flow
      // keeps the choices made when it began.
      allowMeteredDownload = updateInfo.getSnapshot().getDownloadAllowMetered();
      launchParams.setUuid(updateInfo.getSnapshot().getStubFlowUuid());
      AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
      if (appDetails != null) {
        appDetails.setStubInfo(launchParams);
        String releaseDescription =
            updateInfo.getSnapshot().getReleaseVersionName((String)null);
        if (releaseDescription != null) {
          appDetails.setInstallSource(releaseDescription);
        }
      }
      String releaseSize = statusTextFormatter.get().formatPackageSize(updateInfo, launchParams.isUpdate());
      setReleaseDescription(releaseSize);
      if (updateInfo.getState() == UpdateInfoContract.UpdateState.WAITING_APPROVAL) {
        setPendingState(StubInstallState.UPDATE);
      } else if (updateInfo.getState().isTransient()) {
        setPendingState(StubInstallState.CONSISTENCY_CHECK);
      } else if (updateInfo.isFinal()) {
        setPendingState(StubInstallState.OPERATION_COMPLETED);
      } else {
        setPendingState(StubInstallState.META_DATA_SANITY_CHECK);
      }
    }
    dispatchState();
  }

  /**
   * Leaves the list unchanged for packages that are not first-party, and for update flows. For a
   * first-party install it keeps only entries marked as stub updates. For example, three stored
   * updates of which one came from startDownload leave a list of one.
   */
  private List<UpdateInfo> filterUpdateInfos(List<UpdateInfo> updateInfos, String packageName) {
    if (!firstPartyPolicy.get().isFirstPartyPackage(packageName) || launchParams.isUpdate()) {
      return updateInfos;
    }

    List<UpdateInfo> result = new ArrayList<>(updateInfos.size());
    for (UpdateInfo i : updateInfos) {
      if (i.getSnapshot().isStubUpdate()) {
        result.add(i);
      }
    }
    return result;
  }

  /**
   * A package that is installed with version code above 1, outside an update flow, goes to
   * INSTALLED. Otherwise, flags synced more than 72 hours ago, in either direction, are fetched
   * first. In every other case the redirect check runs next.
   */
  private void checkMetaDataSanity() {
    if (isPackageInstalled(null) && !launchParams.isUpdate()) {
      setPendingState(StubInstallState.INSTALLED);
    } else if (Math.abs(clock.get().now() - gatekeeperCache.get().getLastSyncTimestamp())
        > GATEKEEPERS_INTERVAL_MS) {
      setPendingState(StubInstallState.GATEKEEPER_FETCH);
    } else {
      setPendingState(StubInstallState.CHECK_REDIRECT_STATE);
    }
    dispatchState();
  }

  /**
   * Fetches flags and then continues with RedirectRunnable, which GatekeeperCallback receives as
   * its continuation.
   */
  private void fetchGatekeeper() {
    runWithGatekeeper(new RedirectRunnable(this));
  }

  /**
   * NetworkCallable runs on the background executor. GatekeeperCallback gets the result and the
   * continuation on the UI thread, and the activity is registered as owner.
   */
  private void runWithGatekeeper(final Runnable runnable) {
    ListenableFuture<Void> future = backgroundExecutor.get().submit(new NetworkCallable(this));

    GatekeeperCallback callback = new GatekeeperCallback(this, runnable);

    callbackDispatcher.get()
        .createBuilder(future)
        .withName("fetch_gatekeeper")
        .withOwner(this)
        .onUiThread()
        .addCallback(callback);
  }

  /**
   * Reached only from handleNetworkChoice while the loading screen is shown. PreloadCallable runs
   * in the background, and QeFetchCallback handles the result on the UI thread.
   */
  private void fetchQe() {
    ListenableFuture<Void> future = backgroundExecutor.get().submit(new PreloadCallable(this));

    QeFetchCallback callback = new QeFetchCallback(this);

    callbackDispatcher.get()
        .createBuilder(future)
        .withName("fetch_qe")
        .withOwner(this)
        .onUiThread()
        .addCallback(callback);
  }


  /**
   * Both REDIRECTED and REDIRECT_FAILED close the screen. Any other result goes on to fetch
   * release info from the server.
   */
  private void checkRedirectState() {
    final StubRedirectManager.RedirectResult result =
        redirectManager.get().redirect(this, launchParams.getPackageName());

    if (result == StubRedirectManager.RedirectResult.REDIRECT_FAILED
        || result == StubRedirectManager.RedirectResult.REDIRECTED) {
      finish();
    } else {
      setPendingState(StubInstallState.REMOTE_META_DATA_FETCH);
      dispatchState();
    }
  }

  /**
   * Logs whether this is an install or an update flow, plus the fetch start, before asking for
   * release info. StubInstallCallback receives the outcome.
   */
  private void fetchRemoteMetaData() {
    if (launchParams.isUpdate()) {
      logEvent(UiEvents.uiUpdateFlowStarted);
    } else {
      logEvent(UiEvents.uiInstallFlowStarted);
    }
    logEvent(AppManagerEvents.ReleaseInfoFetchEvents.releaseInfoFetchStartedEvent);

    StubInstallCallback callback = new StubInstallCallback(this);
    releaseInfoProvider.get().fetchReleaseInfoAsync(launchParams.getPackageName(), callback, this);
  }

  /**
   * For bundled packages, the target's stored preference entry is removed before the fetch starts,
   * so that entry stays empty until ReleaseInfoCallback runs with the key.
   */
  private void fetchBundledReleaseInfo() {
    // Only process for bundled packages.
    if (!progressStore.get().hasBundledEntry(launchParams.getPackageName())) {
      return;
    }

    final String currentPackageName = launchParams.getPackageName();
    final String targetPackageName = ProgressStore.bundledTargets.get(currentPackageName);
    if (targetPackageName == null) {
      errorReporter.get().logWarning(
          "StubInstallActivity_FETCHING_BUNDLED_RELEASE_INFO_FOR_NULL_TARGET",
          "Missing target package in fetchBundledReleaseInfo " + currentPackageName);
      return;
    }

    final String targetPrefsKey = progressStore.get().getPreferenceKey(targetPackageName);
    prefs.get().edit().remove(targetPrefsKey).apply();
    ReleaseInfoCallback releaseInfoCallback = new ReleaseInfoCallback(this, targetPrefsKey);
    releaseInfoProvider.get().fetchReleaseInfoAsync(targetPackageName, releaseInfoCallback, this);
  }

  /**
   * An empty result records a local-APK fallback and goes to handleMissingReleaseInfo. A present
   * result sets the target SDK, size text and install button. The flow then continues with a local
   * APK, auto-starts, or resumes a pending offline install; if none of these apply, it waits on
   * the details screen for the user.
   */
  void onReleaseInfoLoaded(Optional<ReleaseInfo> releaseInfoOptional) {
    if (!releaseInfoOptional.isPresent()) {
      localApkRegistry.get().recordFallback(
          launchParams.getPackageLabel(), LocalApkManager.FallbackReason.noReleaseInfo, null);
      handleMissingReleaseInfo();
      return;
    }

    launchParams.setTargetSdk(releaseInfoOptional.get().targetSdk);

    // Update the displayed install size.
    String packageSize = statusTextFormatter.get().formatReleaseSize(releaseInfoOptional.get(), launchParams.isUpdate());
    setReleaseDescription(packageSize);

    releaseInfo = releaseInfoOptional.get();

    AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
    if (appDetails != null) {
      appDetails.setInstallButtonEnabled(true);
      appDetails.setInstallSource(releaseInfo.versionName);
      // Zero rating is applied only when three things hold: the logging flag is on, the release is
      // marked free, and a size string exists.
      if (offlineFeatureFlag.get().isLoggingEnabled()
          && releaseInfoOptional.get().isFree
          && packageSize != null) {
        appDetails.applyZeroRating(packageSize);
      }
    }

    if (localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      proceedWithRelease();
      return;
    }

    IntentSender intentSender = getIntentSender();
    // Uses the same inputs as startInstallOrWait: the intent extra, the package, the sender, and
    // both flags set in onCreate.
    if (installDispatcher.get().shouldAutostart(
        isAutoStartInstall(), launchParams.getPackageName(), intentSender, autoStartInstallFlag, autoStartStubFlag)) {
      ImmutableMap.Builder<String, String> builder =
          new ImmutableMap.Builder<>();
      if (getIntent().hasExtra("package_name")) {
        String packageName = getIntent().getStringExtra("package_name");
        if (packageName != null) {
          builder.put("package_name", packageName);
        }
      }
      if (getIntent().hasExtra("referrer")) {
        String referrer = getIntent().getStringExtra("referrer");
        if (referrer != null) {
          builder.put("referrer", referrer);
        }
      }
      // The sender is added to the event only when one exists. describeIntentSender returns null
      // for a missing sender.
      String intentSenderId = describeIntentSender(intentSender);
      if (intentSenderId != null) {
        builder.put("intent_sender", intentSenderId);
      }
      logEventWithParams(UiEvents.onAutoStartTriggered, builder.build());
      if (isAutoStartStub() && featureGate.get().isCompactModeEnabled()) {
        // Compact auto-start on the stub waits 2000 ms before taking the install step. onStop
        // removes this post if it has not run yet.
        mainHandler.postDelayed(new StubInstallStepRunnable(this), 2000);
      } else {
        startInstallFlow();
      }
      return;
    }

    // Without auto-start, the flow continues here only when an offline install was marked pending
    // earlier, for example by onMeteredChoice.
    if (offlineController.get().isMarkedPending()) {
      proceedWithRelease();
    }
  }

  /**
   * Reads the extra written in onCreate, or one supplied by the launching intent, with false as
   * the default.
   */
  private boolean isAutoStartInstall() {
    Intent intent = getIntent();
    return intent.getBooleanExtra("auto_start_install", /* defaultValue = */ false);
  }

  private boolean isAutoStartStub() {
      Intent intent = getIntent();
      return intent.getBooleanExtra("auto_start_stub", /* defaultValue = */ false);
  }

  /**
   * A non-null sender turns off the auto-start decision made in onCreate. It is also passed to
   * shouldAutostart.
   */
  private IntentSender getIntentSender() {
    return getIntent().getParcelableExtra(EXTRA_INTENT_SENDER);
  }

  /**
   * Builds a text form such as "{TargetPackage:<target>,CreatorPackage:<creator>}" for logging. A
   * null sender gives null.
   */
  private String describeIntentSender(IntentSender sender) {
    if (sender == null) {
      return null;
    }

    return "{TargetPackage:"
        + sender.getTargetPackage()
        + ",CreatorPackage:"
        + sender.getCreatorPackage()
        +"}";
  }

  /**
   * With a local APK present, the details screen is shown and metadata is fetched again. Without
   * one, the failure is logged, all dialogs are closed, and the flow tries a redirect.
   */
  private void handleMissingReleaseInfo() {
    if (localApkRegistry.get().hasLocalApk(launchParams.getPackageLabel())) {
      // With a local APK the flow continues without release info.
      bindDetailsUi();
      setPendingState(StubInstallState.PRE_RETRY);
      dispatchState();
    } else {
      errorReporter.get().logWarning(
          "StubInstallActivity_NO_RELEASE_INFO",
          "No release info for " + launchParams.getPackageName());
      dismissAllDialogs();
      setPendingState(StubInstallState.REDIRECT);
      dispatchState();
    }
  }

  /**
   * Network errors are not sent to the error log, but they still lead to NETWORK_FAILURE. When
   * local APKs are enabled, a non-network error switches to the missing-release path instead. For
   * example, a timeout with local APK enabled registers the offline listener and then shows the
   * network failure handling.
   */
  void onReleaseInfoFailed(Throwable t) {
    if (!networkErrors.get().isNetworkException(t)) {
      errorReporter.get().logError("StubInstallActivity_RELEASE_INFO_FETCH_FAILED", t);
    }

    boolean isNetworkFailure = networkErrors.get().isNetworkException(t);
    StubInstallState state = isNetworkFailure
        ? StubInstallState.NETWORK_FAILURE
        : StubInstallState.FAILED;

    if (localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      if (!isNetworkFailure) {
        localApkRegistry.get().recordFallback(
            launchParams.getPackageLabel(), LocalApkManager.FallbackReason.releaseInfoFetchFailure, null);
        handleMissingReleaseInfo();
        return;
      }
      registerInstallListener();
    }

    setPendingState(state);
    dispatchState();
  }

  /**
   * Called when loading changes. Loading, or a Marshmallow-or-later flow, starts the install
   * directly. Otherwise, with loading false, the permissions dialog is shown first.
   */
  @Override
  public void setLoading(boolean isLoading) {
    if (launchParams.isMarshmallowOrLater() || isLoading) {
      setPendingState(StubInstallState.INITIATE_UPDATE_OR_NEW_INSTALL);
    } else {
      setPendingState(StubInstallState.PERMISSIONS);
    }

    dispatchState();
  }

  /**
   * Always passes false, so the branch taken depends only on isMarshmallowOrLater.
   */
  final void startInstallFlow() {
    setLoading(false);
  }

  /**
   * Stores wall-clock time through System.currentTimeMillis. scheduleCancelNotification later
   * compares against this same clock.
   */
  private void saveUpdateTimestamp() {
    prefs.get().edit()
      .putLong(UPDATE_TIMESTAMP_PREFS_KEY, System.currentTimeMillis())
      .apply();
  }

  private long loadUpdateTimestamp() {
    return prefs.get().getLong(UPDATE_TIMESTAMP_PREFS_KEY, 0L);
  }

  /**
   * An update flow with a tracked update approves that update. Otherwise, available release info
   * starts a fresh download. When neither is present, only a soft error is logged and the state
   * stays unchanged.
   */
  public void startInstallOrUpdate() {
    if (launchParams.isUpdate() && updateInfo != null) {
      saveUpdateTimestamp();
      setPendingState(StubInstallState.UPDATE_STARTED);
      dispatchState();
    } else if (releaseInfo != null) {
      saveUpdateTimestamp();
      setPendingState(StubInstallState.DOWNLOADING);
      dispatchState();
    } else {
      errorReporter.get().logSoft(
          "StubInstallActivity_INSTALL_WITH_NULL_RELEASE_INFO",
          "Attempting to install with null ReleaseInfo");
    }
  }

  /**
   * Stores the metered choice first, because later states read it. When the predetection upsell
   * applies, the dialog replaces the rest of the step. Otherwise the flow proceeds, or waits for
   * release info, and the offline install is then marked pending.
   */
  public void onMeteredChoice(boolean allowDownloadOnMeteredNetwork) {
    this.allowMeteredDownload = allowDownloadOnMeteredNetwork;
    if (shouldShowPredetectionUpsellFlag()) {
      showPredetectionUpsell();
    } else {
      if (releaseInfo != null || (launchParams.isUpdate() && updateInfo != null)) {
        proceedWithRelease();
      } else {
        requestReleaseInfo();
      }
      offlineController.get().markPending();
    }
  }

  /**
   * The waiting state is dispatched first so that the progress UI is bound. The listener is
   * registered and an offline install is scheduled after that, carrying the current metered
   * choice.
   */
  private void requestReleaseInfo() {
    setPendingState(StubInstallState.WAITING_FOR_RELEASE_INFO);
    dispatchState();
    registerInstallListener();
  }

  /**
   * Any scheduled offline install is cancelled, because release data is now at hand. A local APK
   * downloads directly. A universal stub whose mapping differs from the built-in one asks for
   * confirmation first. Every other case enters the install flow.
   */
  private void proceedWithRelease() {
    offlineController.get()
        .cancelOfflineInstall(launchParams.getPackageName(), "release fetched");
    logEventWithParams(
        UiEvents.onDownload,
        ImmutableMap.of(
            "app_details_allow_download_over_metered_network",
            String.valueOf(allowMeteredDownload)));
    if (localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      setPendingState(StubInstallState.DOWNLOADING);
      dispatchState();
    } else if (isUniversalUpgradeNeeded()) {
      setPendingState(StubInstallState.UNIVERSAL_UPGRADE_DOWNGRADE);
      dispatchState();
    } else {
      startInstallFlow();
    }
  }

  /**
   * The onInstallReady, onInstallFailed and onInstallCancelled callbacks each remove this listener
   * again, once they match the package.
   */
  private void registerInstallListener() {
    connectivityMonitor.get().addListener(this);
    offlineController.get().scheduleOfflineInstall(launchParams, allowMeteredDownload);
  }

  /**
   * Scheduled only while the update progress fragment is shown and the flag is on. The configured
   * TTL is multiplied by 1000 before it is passed, so 60 becomes 60000.
   */
  private void scheduleFailRetryNotification() {
    boolean isShowUpdateFragment = uiController.findUpdateProgressFragment() != null;
    if (isShowUpdateFragment && retryNotificationConfig.get().isSecureEnabled()) {
      updateNotifier.get().scheduleRetryNotification(launchParams.getPackageName(),
          retryNotificationConfig.get().getSecureTtl() * 1000, FAIL_RETRY_NOTIFICATION);
   }
  }

  /**
   * Needs a stored start time. The notification is scheduled only when progress is on screen, the
   * flag is on, and more than limit×1000 ms have passed. For example, a limit of 600 and a start
   * 700000 ms ago both qualify.
   */
  private void scheduleCancelNotification() {
    if (loadUpdateTimestamp() == 0) {
        return;
    }

    boolean isShownUpdateFragment = uiController.findUpdateProgressFragment() != null;
    boolean passedCacheLimit = System.currentTimeMillis() - loadUpdateTimestamp()
        > cancelNotificationConfig.get().getCacheLimit() * 1000;
    if (isShownUpdateFragment && passedCacheLimit && cancelNotificationConfig.get().isCacheEnabled()) {
      updateNotifier.get().scheduleRetryNotification(launchParams.getPackageName(),
          cancelNotificationConfig.get().getCacheTtl() * 1000, CANCEL_RETRY_NOTIFICATION);
   }

  }

  /**
   * Closes all dialogs first. With pending offline work and no local APK, the details screen is
   * made usable before the network dialog appears. With a local APK only the dialog appears, and
   * otherwise none does. The retry notification is always considered.
   */
  private void handleNetworkFailure() {
    dismissAllDialogs();
    if (offlineController.get().hasPendingWork()
        && !localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
      if (appDetails != null) {
        appDetails.setInstallButtonEnabled(true);
      } else {
        bindDetailsUi();
      }
      showNetworkFailureDialog();
    } else if (localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      showNetworkFailureDialog();
    }
    scheduleFailRetryNotification();
  }

  private void handleFailure() {
    showFailureDialog();
    scheduleFailRetryNotification();
  }

  /**
   * checkNotNull throws when releaseInfo is missing. The snapshot marks the attempt as a stub
   * update, which filterUpdateInfos later keeps. The field updateInfo is cleared before the UI is
   * bound, so the progress fragment starts with no update until UpdateInfoInstallCallback reports
   * one.
   */
  public void startDownload(boolean allowDownloadOnMeteredNetwork) {
    com.google.common.base.Preconditions.checkNotNull(releaseInfo);
    logEvent(UiEvents.onInstall);

    UpdateInfo.UpdateInfoSnapshot updateDetails =
      UpdateInfo.newBuilder()
        .setFlow(launchParams.isUpdate() ? Flow.UPDATE : Flow.INSTALL)
        .markStubUpdate()
        .setStubFlowUuid(launchParams.getUuid())
        .setDownloadAllowMetered(allowDownloadOnMeteredNetwork)
        .setSkipDownloadQueue(true)
        .build();
    updateInfo = null;

    prepareInstallUi();

    UpdateInfoInstallCallback callback = new UpdateInfoInstallCallback(this);

    installFlowController.install(
        releaseInfo,
        callback,
        this,
        updateDetails);
  }

  /**
   * checkNotNull throws when the package is no longer registered as preloaded. The flow type tells
   * the notification service whether this is an update or a stub install.
   */
  void sendTrackUpdate(long updateId) {
    PreloadedApp app = preloadedAppsRegistry.get().getPreloadedApp(launchParams.getPackageName());
    com.google.common.base.Preconditions.checkNotNull(app);
    Intent trackIntent = new Intent(this, InstallNotificationService.class);
    trackIntent.setAction("track_update");
    trackIntent.putExtra("package_name", app.packageName);
    trackIntent.putExtra("app_icon", app.iconResId);
    trackIntent.putExtra("app_name", getString(app.nameResId));
    trackIntent.putExtra("notif_icon", app.smallIconResId);
    trackIntent.putExtra("update_id", updateId);
    trackIntent.putExtra("flow_type",
        launchParams.isUpdate() ? NotificationFlowType.UPDATE_FLOW : NotificationFlowType.STUB_FLOW);
    InstallNotificationService.startForegroundServiceSafely(this, trackIntent, errorReporter.get());
  }

  /**
   * With both release info and an update known, progress UI is prepared and the update is
   * replayed. Otherwise only the progress fragment is bound and the bundled release info is
   * fetched again.
   */
  private void handleWaitingForRelease() {
    if (releaseInfo != null && updateInfo != null) {
      prepareInstallUi();
    } else {
      bindUiAndFetch();
    }
  }

  /**
   * After binding, a tracked update is passed to onUpdateInfoChanged. This either completes it or
   * registers the observer for later changes.
   */
  private void prepareInstallUi() {
    logEvent(UiEvents.uiProgressFlowStarted);
    bindUiAndFetch();

    if (updateInfo != null) {
      onUpdateInfoChanged(updateInfo);
    }
  }

  private void showDetails() {
    uiController.createAutostartLandingFragment(launchParams);
  }

  /**
   * Reuses an existing progress fragment when there is one. updateInfo may be null here, for
   * example straight after startDownload clears it.
   */
  private void bindUiAndFetch() {
    UpdateProgressFragment updateProgressFragment = uiController.getOrCreateUpdateProgressFragment(
        launchParams, overrideUiType, allowMeteredDownload);

    updateProgressFragment.bindProgress(updateInfo, this);

    // re-fetch bundle for updated ReleaseInfo
    fetchBundledReleaseInfo();
  }

  /**
   * Does nothing without a tracked update. Progress is detached first, so the observer stops
   * reporting. SUCCESS goes to INSTALLED only if the version matches, and otherwise to a new
   * sanity check. FAILED goes to RETRY. CANCELED goes to INSTALLED only when the app is already at
   * its target, and otherwise changes no state.
   */
  private void handleOperationCompleted() {
    if (updateInfo == null) {
      return;
    }
    detachProgress();
    UpdateState patchState = updateInfo.getState();

     if (patchState.isFinal()) {
      if (patchState == UpdateState.SUCCESS) {
        if (isInstalledAtTargetVersion()) {
          setPendingState(StubInstallState.INSTALLED);
          dispatchState();
        } else {
          setPendingState(StubInstallState.META_DATA_SANITY_CHECK);
          dispatchState();
        }
      } else if (patchState == UpdateState.FAILED) {
        setPendingState(StubInstallState.RETRY);
        dispatchState();
      } else if (patchState == UpdateState.CANCELED) {
        if (isInstalledAtTargetVersion()) {
          setPendingState(StubInstallState.INSTALLED);
          dispatchState();
        }
      }
    }
  }

  /**
   * Asks the update service to check consistency and then rebinds progress for the update taken
   * over from onUpdateInfoLoaded or onInstallReady.
   */
  private void handleConsistencyCheck() {
    updateOperations.get().checkConsistency();
    prepareInstallUi();
  }

  /**
   * Tries a redirect with source "missing_apps". The toast appears only when no redirect happened,
   * and the screen closes in every case.
   */
  private void handleInstallerMissing() {
    errorReporter.get().logWarning(
        "StubInstallActivity_UNRECOVERABLE_ERROR",
        launchParams.getPackageName() + ": Installer not present");
    StubRedirectManager.RedirectResult redirectResult = redirectManager.get()
        .redirectWithSource(this, launchParams.getPackageName(), "missing_apps");
    if (redirectResult != StubRedirectManager.RedirectResult.REDIRECTED) {
      Toast.makeText(this, ResourceIds.StringRes.missing_installer, Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  /**
   * Schedules the retry notification, clears the pending offline mark, and rebuilds the details
   * screen with an enabled button before the retry dialog opens.
   */
  public void retryLaunch() {
    scheduleFailRetryNotification();
    logEvent(UiEvents.uiRetryFlowStarted);
    offlineController.get().clearPending();
    bindDetailsUi();
    AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
    if (appDetails != null) {
      appDetails.setInstallButtonEnabled(true);
    }
    showRetryDialog();
  }

  /**
   * Restarts the whole flow from LAUNCH when the retry dialog asks for it.
   */
  @Override
  public void onShow() {
    logEvent(UiEvents.onRetry);
    setPendingState(StubInstallState.LAUNCH);
    dispatchState();
  }

  /**
   * A missing update leads to FAILED. Otherwise the target SDK is read from the snapshot,
   * defaulting to 1, the button is relabeled for updating, and the flow waits idle in READY.
   */
  private void handleUpdateState() {
    if (updateInfo == null) {
      setPendingState(StubInstallState.FAILED);
    } else {
      launchParams.setTargetSdk(updateInfo.getSnapshot().getReleaseTargetSdk(1));
      AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
      if (appDetails != null) {
        appDetails.setInstallButtonEnabled(true);
        appDetails.setInstallButtonText(ResourceIds.StringRes.update_button_label);
      }

      logEvent(UiEvents.uiUpdateFlowStarted);
      setPendingState(StubInstallState.READY);
    }

    dispatchState();
  }

  /**
   * Approves the existing update with both queues skipped and the current metered choice. It then
   * starts tracking in the notification service and binds progress. A missing update marks the
   * flow failed.
   */
  private void startUpdateFlow(boolean allowDownloadOnMeteredNetwork) {
    if (updateInfo == null) {
      markFailed();
      return;
    }

    UpdateInfo.UpdateInfoSnapshot updateDetails =
      UpdateInfo.newBuilder()
        .setSkipDownloadQueue(true)
        .setDownloadAllowMetered(allowDownloadOnMeteredNetwork)
        .setSkipInstallQueue(true)
        .build();

    updateOperations.get()
      .approveUpdate(updateInfo.getUpdateId(), Approval.APPROVED, updateDetails);

    sendTrackUpdate(updateInfo.getUpdateId());

    prepareInstallUi();
    logEvent(UiEvents.onUpdate);
  }

  /**
   * Rebuilds releaseInfo from the last attempt's snapshot and starts a new attempt whose parent id
   * points to the old one. updateInfo is cleared before the UI is bound. Update flows call
   * restartUpdate, and install flows call install.
   */
  private void restartUpdateFlow(boolean allowDownloadOnMeteredNetwork) {
    UpdateInfo lastAttemptedUpdate = updateInfo;
    if (lastAttemptedUpdate == null) {
      markFailed();
      return;
    }

    releaseInfo = new UpdateInfo.UpdateInfoSnapshot(lastAttemptedUpdate.getSnapshot())
        .toReleaseInfo(lastAttemptedUpdate.getPackageName(), lastAttemptedUpdate.getRevision(),
            lastAttemptedUpdate.getEvents(), lastAttemptedUpdate.getTags());

    launchParams.setTargetSdk(releaseInfo.targetSdk);

    UpdateInfo.UpdateInfoSnapshot updateDetails = UpdateInfo.newBuilder()
        .setDownloadAllowMetered(allowDownloadOnMeteredNetwork)
        .setSkipDownloadQueue(true)
        .setParentUpdateId(lastAttemptedUpdate.getUpdateId())
        .markStubUpdate()
        .build();

    updateInfo = null;

    prepareInstallUi();

    UpdateInfoUpdateCallback callback = new UpdateInfoUpdateCallback(this, updateDetails);

    if (launchParams.isUpdate()) {
      installFlowController.restartUpdate(releaseInfo, callback, this, updateDetails);
    } else {
      installFlowController.install(releaseInfo, callback, this, updateDetails);
    }
  }

  /**
   * Preloaded apps also start the SSO token fetch. launchInstalledApp runs in both cases, not only
   * as an alternative.
   */
  private void handleInstalled() {
    if (launchParams.isPreload()) {
      launchInstalledAppDelayed();
    }

    launchInstalledApp();
  }

  /**
   * getAppInfoAsync completes on the background side, and SsoTokenCallback runs on the UI_EXECUTOR
   * binding.
   */
  private void launchInstalledAppDelayed() {
    SsoTokenCallback installedAppCallback = new SsoTokenCallback(this);

    Futures.addCallback(
        releaseInfoFetcher.get().getAppInfoAsync(),
        installedAppCallback,
        executorService.get());

  }

  /**
   * When no launcher intent resolves, a warning is logged and the screen stays open. Otherwise the
   * app starts in a cleared new task with a fade, and this task is removed.
   */
  public void launchInstalledApp() {
    String packageName = launchParams.getPackageName();

    Optional<Intent> defaultActivityOptional =
        defaultActivityResolver.get().resolveLauncherIntent(packageName);
    if (!defaultActivityOptional.isPresent()) {
      errorReporter.get().logWarning(
          "StubInstallActivity_INSTALLED_APP_REDIRECT_FAILED",
          "Failed to resolve default activity.");
      return;
    }

    Intent launchIntent = defaultActivityOptional.get();
    Bundle animationBundle = ActivityOptionsCompat
        .makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
    logEvent(UiEvents.stubRedirectToFullApp);

    launchIntent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // Data is added only for MESSENGER_PACKAGE_NAME when sourceA is "msite_diode" and the flow is
    // a preload.
    if (MESSENGER_PACKAGE_NAME.equals(packageName)
        && MSITE_SRC.equals(launchParams.sourceA)
        && launchParams.isPreload()) {
      launchIntent.setData(SecureUri.parse(MSG_REDIRECT_URI));
    }

    activityLauncher.get().tryStartActivity(this, launchIntent, animationBundle);
    finishAndRemoveTask();
  }

  /**
   * StubMappingFetcher builds the remote mapping in the background. StubMappingCallback delivers
   * it on the UI thread, normally to applyStubMapping.
   */
  private void fetchStubMapping() {
    StubMappingCallback callback = new StubMappingCallback(this);

    callbackDispatcher.get()
      .createBuilder(buildStubMappingFuture())
      .withName("fetch_stub_mapping")
      .withOwner(this)
      .onUiThread()
      .addCallback(callback);
  }

  private ListenableFuture<ImmutableMap<String, String>> buildStubMappingFuture() {
    return backgroundExecutor.get().submit(new StubMappingFetcher(this));
  }

  /**
   * If the state is already FAILED, dispatchState ignores the request, so the failure dialog is
   * not shown a second time.
   */
  final void markFailed() {
    setPendingState(StubInstallState.FAILED);
    dispatchState();
  }

  /**
   * Starts from a copy of the built-in mapping and lets remote entries replace it where keys
   * collide. It then looks up the stub label. For example, if both maps contain the label, the
   * remote package wins. A missing entry or an unregistered package fails the flow; otherwise the
   * package, launcher and stored choice are updated before fetching local metadata.
   */
  void applyStubMapping(ImmutableMap<String, String> remoteMapping) {
    Map<String, String> appMappings = new HashMap<>(StubPackageMappings.stubToAppPackage);
    appMappings.putAll(remoteMapping);
    String universalStubPackageName = launchParams.getPackageLabel();
    String packageName = appMappings.get(universalStubPackageName);
    if (packageName == null) {
      errorReporter.get().logWarning(
          "StubInstallActivity_STUB_MAPPING_NO_PACKAGE_NAME",
          "No package name found for stub package name: " + universalStubPackageName);
      markFailed();
      return;
    }

    PreloadedApp preloadedApp = preloadedAppsRegistry.get()
        .getPreloadedApp(packageName);
    if (preloadedApp == null) {
      errorReporter.get().logWarning(
          "StubInstallActivity_CANNOT_FIND_PRELOADED_APP",
          "No preloaded app found for package name: " + packageName);
      markFailed();
      return;
    }

    launchParams.setPackageName(packageName);
    installFlowController = flowFactory.get().setPackageName(universalStubPackageName).build();


    this.preloadedApp = preloadedApp;
    persistStubChoice();
    setPendingState(StubInstallState.LOCAL_META_DATA_FETCH);
    dispatchState();
  }

  /**
   * A successful redirect with source "missing_release" closes the screen. Any other result shows
   * the failure dialog.
   */
  private void handleRedirect() {
    StubRedirectManager.RedirectResult redirectResult = redirectManager.get().redirectWithSource(
        this, launchParams.getPackageName(), "missing_release");
    if (redirectResult == StubRedirectManager.RedirectResult.REDIRECTED) {
      finish();
    } else {
      showFailureDialog();
    }
  }

  /**
   * Shows the early ToS fragment only when no ToS is pending and no footer design applies.
   * Otherwise it moves on to the network choice and closes the ToS dialog.
   */
  private void handleEarlyTos() {
    String earlyTosDesign = getIntent().getStringExtra("tos_ui_design");

    if (!tosManager.get().isEarlyTosPending(launchParams.getPackageName())
        && !tosManager.get().shouldShowTosFooter(earlyTosDesign)) {
      uiController.getOrCreateEarlyTosFragment(launchParams);
    } else {
      handleNetworkChoice();
      dismissDialog(EARLY_TOS_DIALOG_TAG);
    }
  }

  // broadcasts the post-install SSO tokens to the installed app
  void sendPostInstallSso(StringPair session) {
    // The explicit component makes the broadcast reach only that receiver class, and FB_LITE uses
    // a different class. Tokens are added only for a non-null session.
    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that has never been started.
    Intent signInIntent = new Intent();
    signInIntent.setAction("com.facebook.appmanager.POST_INSTALL_SSO");
    String receiverName = "com.facebook.lite".equals(launchParams.getPackageName()) ? "com.facebook.lite.appManager.AppManagerReceiver"
        : "com.facebook.oxygen.preloads.integration.sso.PostInstallSsoReceiver";
    signInIntent.setComponent(new ComponentName(launchParams.getPackageName(), receiverName));
    if (session != null) {
      signInIntent.putExtra("t1", session.getFirst());
      signInIntent.putExtra("t2", session.getSecond());
    }
    signInIntent.putExtra("referrer", launchParams.getLocale());

    signInIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

    sendBroadcast(signInIntent);
  }

  /**
   * Returns true only when a local APK exists, is not usable, and the network is not metered. Any
   * other combination returns false.
   */
  private boolean shouldDeferToInstaller() {
    if (!localApkRegistry.get().hasLocalApk(launchParams.getPackageLabel())) {
      return false;
    }

    if (localApkRegistry.get().isUsable(launchParams.getPackageLabel())) {
      return false;
    }

    return !networkChecker.get().isMetered();
  }

  /**
   * When deferring, the loading screen is shown and QE flags are fetched. Otherwise the flow moves
   * straight on to choose between installing and waiting.
   */
  private void handleNetworkChoice() {
    if (shouldDeferToInstaller()) {
      uiController.getOrCreateLoadingScreenFragment(launchParams.getPackageLabel()).showLoading();
      logEvent(UiEvents.onQeLoadingScreenShown);
      fetchQe();
    } else {
      startInstallOrWait();
    }
  }

  /**
   * Local APKs wait for release info. Auto-start shows either the compact landing view or the
   * progress view. Otherwise the details screen appears, possibly with the upsell. In every branch
   * the installer status is checked last.
   */
  final void startInstallOrWait() {
    boolean autoStart =
        installDispatcher.get().shouldAutostart(
            isAutoStartInstall(),
            launchParams.getPackageName(),
            getIntentSender(),
            autoStartInstallFlag, autoStartStubFlag);

    if (localApkRegistry.get().isEnabledFor(launchParams.getPackageLabel())) {
      setPendingState(StubInstallState.WAITING_FOR_RELEASE_INFO);
      dispatchState();
    } else if (autoStart) {
      if (isAutoStartStub() && featureGate.get().isCompactModeEnabled()) {
        showDetails();
      } else {
        bindUiAndFetch();
      }
    } else {
      if (!autoStart) {
        maybeShowUpsellOnLaunch();
      }
      bindDetailsUi();
    }

    setPendingState(StubInstallState.CHECK_INSTALLER_STATUS);
    dispatchState();
  }

  /**
   * Builds the status text from whatever update and release info are known, either of which may be
   * null. It then creates or reuses the details fragment and enables its button.
   */
  final void bindDetailsUi() {
    String statusText = statusTextFormatter.get().formatSize(updateInfo, releaseInfo, launchParams.isUpdate());
    AppDetailsFragment appDetailsFragment = uiController.getOrCreateAppDetailsFragment(
        getIntent(), launchParams, statusText, overrideUiType);
    appDetailsFragment.setInstallButtonEnabled(true);
  }

  /**
   * MESSENGER_PACKAGE_NAME below API 23 uses black. Every other case uses the preloaded app's
   * color resource. The color is resolved only when a window exists.
   */
  private void applyStatusBarColor() {
    int statusBarColor;
    if (shouldUseColoredStatusBar()) {
      statusBarColor = preloadedApp.statusBarColor;
    } else {
      statusBarColor = android.R.color.black;
    }
    Window window = getWindow();
    if (window != null) {
      window.setStatusBarColor(
          ContextCompat.getColor(this, statusBarColor));
    }
  }

  private void applySystemUiFlags() {
    if (!MESSENGER_PACKAGE_NAME.equals(launchParams.getPackageLabel())) {
      // Only Messenger uses a light status bar.
      return;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    Window window = getWindow();
    // The light status bar flag is applied from Marshmallow on.
    if (window != null) {
      window
          .getDecorView()
          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  /**
   * False only for MESSENGER_PACKAGE_NAME below Marshmallow.
   */
  private boolean shouldUseColoredStatusBar() {
    return !MESSENGER_PACKAGE_NAME.equals(launchParams.getPackageLabel())
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
  }

  /**
   * Besides the dialog, this finishes any activity that was started for result with
   * CANCEL_REQUEST_CODE.
   */
  private void dismissCancelDialog() {
    dismissDialog(CANCEL_DIALOG_TAG);
    finishActivity(CANCEL_REQUEST_CODE);
  }

  /**
   * A null or empty result, or a failure, is only logged as a warning, and the listener is not
   * called. More than one cancellation is reported and still delivered.
   */
  private class CancelResultHandler
      implements FutureCallback<Set<UpdateInfo>> {

    private CancelResultListener callback;

    public CancelResultHandler(CancelResultListener callback) {
      this.callback = callback;
    }

    @Override
    public void onSuccess(Set<UpdateInfo> cancelResults) {
      if (cancelResults == null) {
        errorReporter.get().logWarning(
            "StubInstallActivity_CANCEL_NULL_RESULT",
            "Null cancellations for: " + launchParams.getPackageName());
      } else if (cancelResults.isEmpty()) {
        errorReporter.get().logWarning(
            "StubInstallActivity_CANCEL_EMPTY_RESULT",
            "No cancellations for: " + launchParams.getPackageName());
      } else {
        if (cancelResults.size() > 1) {
          reportMultipleCancellations(
              "StubInstallActivity_CANCEL_MULTIPLE_RESULT",
              "Multiple cancellations for: " + launchParams.getPackageName(),
              cancelResults);
        }

        callback.onResult(cancelResults);
      }
    }

    @Override
    public void onFailure(Throwable throwable) {
      errorReporter.get().logWarning(
          "StubInstallActivity_CANCEL_FAILED",
          "Cancel on progress failed for: " + launchParams.getPackageName());
    }
  }

  /**
   * Closes the tagged dialogs listed here and any activity started with CANCEL_REQUEST_CODE. Tags
   * that were never shown are skipped.
   */
  private void dismissAllDialogs() {
    dismissDialog(PERMISSIONS_DIALOG_TAG);
    dismissDialog(FAILURE_DIALOG_TAG);
    dismissDialog(RETRY_DIALOG_TAG);
    dismissDialog(CANCEL_DIALOG_TAG);
    dismissDialog(INSTALLER_ENABLE_DIALOG_TAG);
    dismissDialog(UNIVERSAL_UPGRADE_DOWNGRADE_DIALOG_TAG);
    dismissDialog(ENABLE_NETWORK_FRAGMENT);
    dismissDialog(NetworkFailureDialogFragment.TAG);
    finishActivity(CANCEL_REQUEST_CODE);
  }

  /**
   * instanceof is false for null, so a tag with no fragment behind it does nothing.
   */
  private void dismissDialog(String tag) {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
    if (fragment instanceof DialogFragment) {
      ((DialogFragment) fragment).dismiss();
    }
  }

  /**
   * Clears any pending offline mark and counts the launch. The count is later read through
   * getLaunches in shouldShowUpsell.
   */
  private void handleLaunch() {
    offlineController.get().clearPending();
    upsellTracker.get().recordLaunch(launchParams.getPackageName());
    setPendingState(StubInstallState.CHECK_EARLY_TOS);
    dispatchState();
  }

  private void showInstallerEnableDialog() {
    dialogFactory.get().createOpenAppDialog(launchParams.getPackageName())
        .show(getSupportFragmentManager(), INSTALLER_ENABLE_DIALOG_TAG);
  }

  private void showPermissionsDialog() {
    dialogFactory.get()
        .createInstallConfirmDialog(
            launchParams.getPackageName(),
            updateInfo,
            releaseInfo,
            launchParams.isUpdate())
        .show(getSupportFragmentManager(), PERMISSIONS_DIALOG_TAG);
  }

  private void showFailureDialog() {
    dialogFactory.get()
        .createDialogState()
        .show(getSupportFragmentManager(), FAILURE_DIALOG_TAG);
  }

  /**
   * A null status text is shown as "0". The failure reason comes from the tracked update's failure
   * description.
   */
  private void showRetryDialog() {
    String statusText = statusTextFormatter.get().formatSize(updateInfo, releaseInfo, launchParams.isUpdate());
    String formattedStatus = statusText != null ? statusText : "0";
    dialogFactory.get().createRetryDialog(
        launchParams, getFailureReason(), formattedStatus)
        .show(getSupportFragmentManager(), RETRY_DIALOG_TAG);
  }

  private void showCancelUpdateDialog() {
    String appName = getString(preloadedApp.nameResId);
    dialogFactory.get().createCancelUpdateDialog(appName,launchParams )
        .show(getSupportFragmentManager(), CANCEL_DIALOG_TAG);
  }

  private void showUniversalUpgradeDialog() {
    dialogFactory.get().createInstallMessageDialog(
        launchParams.getPackageName(),
        updateInfo,
        releaseInfo,
        launchParams.isUpdate())
        .show(getSupportFragmentManager(), UNIVERSAL_UPGRADE_DOWNGRADE_DIALOG_TAG);
  }

  final void showNetworkFailureDialog() {
    dialogFactory.get().createNetworkFailureDialog(launchParams)
        .show(getSupportFragmentManager(), NetworkFailureDialogFragment.TAG);
    logEvent(UiEvents.onNetworkFailureDialogShown);
  }

  /**
   * Acts only on an OK result for CANCEL_REQUEST_CODE that has data while an update is tracked. A
   * returned package is committed to the update, and the update is then evaluated again. A missing
   * package is only logged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == CANCEL_REQUEST_CODE
        && resultCode == Activity.RESULT_OK
        && data != null
        && updateInfo != null) {

      String additionalPackage =
          data.getStringExtra("install_decision_for_activity_result");

      UpdateInfo.UpdateInfoBuilder pendingChanges = updateInfo.newEditor();
      if (additionalPackage != null) {
        pendingChanges.setAdditionalPackage(additionalPackage).commit();
      } else {
        errorReporter.get().logWarning(
          "StubInstallActivity_MISSING_PACKAGE_NAME_TO_INSTALL_AFTER_SUCCESS",
          "Missing package to install after success");
      }

      onUpdateInfoChanged(updateInfo);
    }
  }

  /**
   * Logs with no parameters, through the same flow logger.
   */
  void logEvent(com.facebook.analytics2.logger.EventType event) {
    logEventWithParams(event, null);
  }

  void logEventWithParams(
      com.facebook.analytics2.logger.EventType event, ImmutableMap<String, String> params) {
    analyticsLogger.logFlowEvent(event, params);
  }

  /**
   * Stores the chosen package under a key built from the stub label. For example, label L stores
   * the current package name under "universal_stub/choice/L".
   */
  private void persistStubChoice() {
    String key = "universal_stub/choice/" + launchParams.getPackageLabel();
    prefs.get().edit().putString(key, launchParams.getPackageName()).apply();
    logEventWithParams(
        AppManagerEvents.UniversalStubEvents.choiceEvent,
        ImmutableMap.of(
            "universal_stub_package", launchParams.getPackageLabel(),
            "installed_app_package", launchParams.getPackageName()));
  }

  /**
   * Joins the toString of each update with no separator. For two updates the message becomes
   * "<message>: 2: <first><second>".
   */
  void reportMultipleCancellations(String tag, String message, Set<UpdateInfo> cancels) {
    StringBuffer formatContent = new StringBuffer();
    for (UpdateInfo update : cancels) {
      formatContent.append(update.toString());
    }
    errorReporter.get().logWarning(
        tag, message + ": "  + cancels.size() + ": " + formatContent.toString());
  }

  /**
   * A restart flow always counts as not at target. An update needs a version code of at least the
   * update's revision, so 120 against revision 118 is true. An install needs a version code above
   * 1, and a missing package gives false.
   */
  private boolean isInstalledAtTargetVersion() {
    if (launchParams.isRestart()) {
      return false;
    }

    try {
      PackageInfo packageInfo = packageManager.get()
          .getPackageInfo(launchParams.getPackageName(), PackageManager.GET_META_DATA);
      if (launchParams.isUpdate()) {
        if (updateInfo == null) {
          return false;
        }

        return packageInfo.versionCode >= updateInfo.getRevision();
      } else {
        return isPackageInstalled(packageInfo);
      }
    } catch (PackageManager.NameNotFoundException e) {
      errorReporter.get().logError(
          "StubInstallActivity_MISSING_PACKAGE_NAME", e);
      return false;
    }
  }

  /**
   * Looks the package up only when no info is passed in. A missing package is logged only for a
   * non-restart flow whose label equals its package name; it then returns false.
   */
  private boolean isPackageInstalled(PackageInfo packageInfo) {
    try {
      if (packageInfo == null) {
        packageInfo = packageManager.get()
            .getPackageInfo(launchParams.getPackageName(), PackageManager.GET_META_DATA);
      }
    } catch (PackageManager.NameNotFoundException e) {
      boolean notRestart = !launchParams.isRestart();
      boolean labelSameAsPackageName = launchParams.getPackageLabel().equals(launchParams.getPackageName());
      if (notRestart && labelSameAsPackageName) {
        errorReporter.get().logError(
            "StubInstallActivity_MISSING_PACKAGE_NAME", e);
      }
      return false;
    }

    // a version code of 1 counts as not installed
    return packageInfo.versionCode > 1;
  }

  /**
   * UpdateOptionsRunnable applies the options on the background executor, without reporting back.
   */
  void runOnBackground(Extras options) {
    backgroundExecutor.get().execute(new UpdateOptionsRunnable(this, options));
  }

  /**
   * Runs UpdateInfoFetcher on the background executor. Both local fetch paths use this future.
   */
  private ListenableFuture<List<UpdateInfo>> fetchUpdateInfoAsync(String packageName) {
    return backgroundExecutor.get().submit(new UpdateInfoFetcher(this, packageName));
  }

  /**
   * The same non-null string becomes the fragment's size, its referrer and the controller's
   * referrer. A null string, or a missing fragment, changes nothing.
   */
  private void setReleaseDescription(String releaseDescription) {
    if (releaseDescription != null) {
      AppDetailsFragment appDetails = uiController.findAppDetailsFragment();
      if (appDetails != null) {
        appDetails.setAppSize(releaseDescription);
        appDetails.setReferrer(releaseDescription);
        uiController.setReferrer(releaseDescription);
      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling a dialog leaves the flow idle in READY.
    setPendingState(StubInstallState.READY);
    dispatchState();
  }

  // Callbacks for cancel & pause/resume use cases.
  @Override
  public void onCancelRequested() {
    // The cancel request is counted before the confirmation dialog opens.
    upsellTracker.get().recordInstallCancel(launchParams.getPackageName());
    showCancelUpdateDialog();
  }

  @Override
  public void onCancelDismiss() {
    dismissDialog(CANCEL_DIALOG_TAG);
  }

  /**
   * On Wi-Fi, network restrictions are updated for the current download. Otherwise all updates are
   * cancelled and the download restarts. In both cases the progress fragment, if present,
   * announces progress.
   */
  @Override
  public void onRetryClicked() {
    if (downloadController.get().isConnectedToWifi()) {
      resumeDownloadOnWifi();
    } else {
      restartDownloadOnData();
    }
    UpdateProgressFragment updateProgressFragment =
        uiController.findUpdateProgressFragment();
    if (updateProgressFragment != null) {
      updateProgressFragment.announceProgress();
    }
  }

  /**
   * Removes the connectivity listener and may schedule the cancel reminder. A cached offline
   * install is cancelled and the details screen is shown again from LAUNCH. Otherwise the cancel
   * is logged, with a progress snapshot when one exists, and the package's updates are cancelled.
   */
  @Override
  public void onHide() {
    connectivityMonitor.get().removeListener(this);
    scheduleCancelNotification();
    if (offlineController.get().isCachedScheduled()) {
      offlineController.get().cancelOfflineInstall(launchParams.getPackageName(), "user requested");
      bindDetailsUi();
      setPendingState(StubInstallState.LAUNCH);
      dispatchState();
    } else {
      DownloadProgress progressSnapshot = getProgressSnapshot();
      if (progressSnapshot == null) {
        logEvent(UiEvents.onCanceled);
      } else {
        logEventWithParams(UiEvents.onCanceled, progressSnapshot.asMap());
      }
      Futures.addCallback(
        updateOperations.get()
          .cancelPackageUpdates(
              launchParams.getPackageName(),"User requested from StubInstallActivity."),
        new CancelResultHandler(new UpdateStateListener(this)),
        executorService.get());
    }
  }

  /**
   * Returns null when no progress fragment is shown. onHide then logs the cancel without
   * parameters.
   */
  private DownloadProgress getProgressSnapshot() {
    UpdateProgressFragment updateProgressFragment =
        uiController.findUpdateProgressFragment();

    if (updateProgressFragment != null) {
      return updateProgressFragment.getProgressSnapshot();
    } else {
      return null;
    }
  }

  /**
   * Passes true and false to updateNetworkRestrictions. NetworkUsageCallback receives the result
   * on the UI_EXECUTOR binding.
   */
  private void resumeDownloadOnWifi() {
    Futures.addCallback(
        updateOperations.get().updateNetworkRestrictions(
            launchParams.getPackageName(), true, false),
        new NetworkUsageCallback(this),
        executorService.get());
  }

  /**
   * Cancels the package's updates. UpdateRestartListener receives the non-empty result through
   * CancelResultHandler.
   */
  final void restartDownloadOnData() {
    Futures.addCallback(
        updateOperations.get()
          .cancelPackageUpdates(launchParams.getPackageName(), "Restarted download on data."),
        new CancelResultHandler(new UpdateRestartListener(this)),
        executorService.get());
  }

  /**
   * A final update is completed through handleOperationCompleted, which reads the field and not
   * this argument. An app already at its target version is launched. In every other case progress
   * is rebound and the observer is registered.
   */
  void onUpdateInfoChanged(final UpdateInfo updateInfo) {
    if (updateInfo.isFinal()) {
      handleOperationCompleted();
    } else if (isInstalledAtTargetVersion()) {
      launchInstalledApp();
    } else {
      UpdateProgressFragment updateProgressFragment =
          uiController.findUpdateProgressFragment();
      if (updateProgressFragment != null) {
        updateProgressFragment.bindProgress(updateInfo, this);
      }
      updateOperations.get().addListener(updateListener);
    }
  }

  /**
   * Stops progress display and removes the single observer, so later changes no longer reach this
   * screen.
   */
  private void detachProgress() {
    UpdateProgressFragment updateProgressFragment =
        uiController.findUpdateProgressFragment();
    if (updateProgressFragment != null) {
      updateProgressFragment.stopProgress();
    }
    updateOperations.get().removeListener(updateListener);
  }

  /**
   * Only restart flows can need this. It returns true when the chosen package differs from the
   * built-in mapping for the label, including when the label has no built-in entry and the lookup
   * gives null.
   */
  private boolean isUniversalUpgradeNeeded() {
    if (launchParams.isRestart()) {
      String expectedPackage = StubPackageMappings.stubToAppPackage
          .get(launchParams.getPackageLabel());
      String newPackage = launchParams.getPackageName();
      return !newPackage.equals(expectedPackage);
    } else {
      return false;
    }
  }

  @Override
  public void onAccepted() {
    // For the FB4A package with polling enabled, a reminder is scheduled after the poll interval
    // multiplied by 1000, so 30 becomes 30000.
    if (launchParams.getPackageName().equals(FB4A)
        && leaveRestrictionConfig.get().isPollingEnabled()) {
      updateNotifier.get().scheduleRetryNotification(
          launchParams.getPackageName(),
          leaveRestrictionConfig.get().getPollIntervalSec() * 1000,
          LEAVE_RESTRICTION_NOTIFICATION);
    }

    handleNetworkChoice();
  }

  @Override
  public void onDismissed() {
    finish();
  }

  /**
   * Wraps the base context before attaching, so the resources this activity loads use the
   * localized context.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase));
  }

  /**
   * Events for other packages are ignored. A match stops listening, cancels the offline install,
   * and shows network-failure handling.
   */
  @Override
  public void onInstallFailed(String packageLabel) {
    if (!packageLabel.equals(launchParams.getPackageName())) {
      return;
    }

    connectivityMonitor.get().removeListener(this);
    offlineController.get().cancelOfflineInstall(launchParams.getPackageName(), "install failure");
    setPendingState(StubInstallState.NETWORK_FAILURE);
    dispatchState();
  }

  /**
   * A match stops listening and cancels the offline install. It then treats the release as
   * missing, which uses a local APK if there is one and tries a redirect otherwise.
   */
  @Override
  public void onInstallCancelled(String packageLabel) {
    if (!packageLabel.equals(launchParams.getPackageName())) {
      return;
    }

    connectivityMonitor.get().removeListener(this);
    offlineController.get().cancelOfflineInstall(launchParams.getPackageName(), "no release info");
    handleMissingReleaseInfo();
  }

  /**
   * A match takes over the release and update provided by the offline tracker. The consistency
   * check then rebinds progress for that update.
   */
  @Override
  public void onInstallReady(String packageLabel, ReleaseInfo releaseInfo, UpdateInfo updateInfo) {
    if (!packageLabel.equals(launchParams.getPackageName())) {
      return;
    }

    connectivityMonitor.get().removeListener(this);
    offlineController.get()
        .cancelOfflineInstall(launchParams.getPackageName(), "installation started");
    this.releaseInfo = releaseInfo;
    launchParams.setTargetSdk(releaseInfo.targetSdk);
    this.updateInfo = updateInfo;
    setPendingState(StubInstallState.CONSISTENCY_CHECK);
    dispatchState();
  }

  /**
   * Logs the click with its referrer. A preloaded FB_LITE is opened through an SSO intent;
   * otherwise a redirect with source "missing_permission" is tried. The screen closes in both
   * cases.
   */
  @Override
  public void onTextChanged(String referrerText) {
    ReferrerLogger.logWithReferrer(UiEvents.tryFbliteClicked, referrerText, analyticsLogger);
    if (installerStatus.get().isPreloadedPackage(FB_LITE)) {
      Intent ssoIntent = new SsoIntentBuilder(this, FB_LITE).withSource(referrerText).build();
      activityLauncher.get().startOwnActivity(this, ssoIntent);
    } else {
      redirectManager.get().redirectWithSource(this, FB_LITE, "missing_permission");
    }
    finish();
  }

  /**
   * Shows the confirmation dialog under its own tag and logs that it was shown, with the upsell
   * referrer.
   */
  public void onUpsellRequested(String upsellRef, boolean allowMeteredNetwork) {
    dialogFactory.get()
        .createConfirmDialog(upsellRef, allowMeteredNetwork, launchParams)
        .show(getSupportFragmentManager(), TRY_FB_LITE_DIALOG_TAG);
    ReferrerLogger.logWithReferrer(UiEvents.tryFbliteDialogShown, upsellRef, analyticsLogger);
  }

  /**
   * True only when FB_LITE is present with a version code above 1. A missing package gives false
   * without being logged.
   */
  @Override
  public boolean isReady() {
    try {
      PackageInfo packageInfo = packageManager.get()
          .getPackageInfo(FB_LITE, PackageManager.GET_META_DATA);
      return isPackageInstalled(packageInfo);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * All of these must hold: the flag is on, the package is FB4A, FB_LITE is not ready, launches
   * have reached the maximum attempts, and memory is at most 1.5 GB. A delay value of -1 skips the
   * bandwidth check; otherwise the bandwidth must not exceed it, so 300 against 500 passes. A
   * failed bandwidth check gives false.
   */
  private boolean shouldShowUpsell() {
    boolean enabled = upsellConfig.get().isFastPathEnabled();
    if (!enabled) {
      return false;
    }
    if (!launchParams.getPackageName().equals(FB4A)) {
      return false;
    }

    if (isReady()) {
      return false;
    }

    if (!(upsellTracker.get().getLaunches() >= upsellConfig.get().getMaxAttempts())) {
      return false;
    }

    if (!(deviceScoreProvider.get().getTotalMemoryGb() <= UPSELL_MEMORY_THRESHOLD)) {
      return false;
    }

    boolean useCaseEligible = true;
    try {
      useCaseEligible = upsellConfig.get().getDelayMs() == -1
          || networkUtil.get().getDownstreamBandwidthKbps() <= upsellConfig.get().getDelayMs();
    } catch (NetworkUtil.DownstreamBandwithCheckException e) {
      useCaseEligible = false;
    }

    return useCaseEligible;
  }

  /**
   * Skipped while the progress fragment is shown. It also needs a referrer that is absent or
   * "stub", and it records the shown upsell before opening the dialog.
   */
  private void maybeShowUpsellOnLaunch() {
    if (uiController.findUpdateProgressFragment() != null) {
      return;
    }

    if (shouldShowUpsell()
            && (launchParams.sourceA == null
            || UI_STUB.equals(launchParams.sourceA))) {
      upsellTracker.get().recordLaunchUpsellShown(launchParams.getPackageName());
      onUpsellRequested(FB4A_UPSELL_ON_LAUNCH, /* allowMeteredNetwork */ false);
    }
  }

  /**
   * Only a FAILED update with a description is examined. Storage-related substrings map to
   * INSUFFICIENT_SPACE, and "HTTP_DATA_ERROR" maps to NETWORK. For example, a description that
   * contains "INSUFFICIENT_STORAGE" gives INSUFFICIENT_SPACE.
   */
  private RetryDialogFragment.FailureDialogReason getFailureReason() {
    if (updateInfo == null) {
      return RetryDialogFragment.FailureDialogReason.OTHER;
    }

    if (updateInfo.getState() != UpdateState.FAILED) {
      return RetryDialogFragment.FailureDialogReason.OTHER;
    }

    String failureString = updateInfo.getSnapshot().getFailedDescr((String) null);
    if (failureString == null) {
      return RetryDialogFragment.FailureDialogReason.OTHER;
    }

    if (failureString.contains("INSUFFICIENT_SPACE")
        || failureString.contains("INSUFFICIENT_STORAGE")
        || failureString.contains("FAILURE_STORAGE")) {
      return RetryDialogFragment.FailureDialogReason.INSUFFICIENT_SPACE;
    }

    if (failureString.contains("HTTP_DATA_ERROR")) {
      return RetryDialogFragment.FailureDialogReason.NETWORK;
    }

    return RetryDialogFragment.FailureDialogReason.OTHER;
  }

  /**
   * Applies only to FB4A with known release info. The compressed size is used when it is positive.
   * Free space must be no more than 25 times that size and no more than size×getMinItems. With a
   * 40 MB size and getMinItems of 3, 100 MB free passes and 1100 MB does not. The shown count and
   * the card flag must also allow it.
   */
  private boolean shouldShowPredetectionUpsellFlag() {
    if (!launchParams.getPackageName().equals(FB4A)) {
      return false;
    }

    if (releaseInfo == null) {
      return false;
    }
    long candidateSizeInBytes = releaseInfo.fileSize;
    if (releaseInfo.compressedFileSize > 0) {
      candidateSizeInBytes = releaseInfo.compressedFileSize;
    }
    if (candidateSizeInBytes == 0) {
      return false;
    }
    long availableSpace = getAvailableStorageBytes();
    if (availableSpace > 25 * candidateSizeInBytes) {
      return false;
    }
    if (availableSpace > (candidateSizeInBytes * predetectionConfig.get().getMinItems())) {
      return false;
    }
    int maxAllowedDialogs = predetectionConfig.get().getMaxItems();
    if (predetectionShownCount >= maxAllowedDialogs) {
      return false;
    }

    return predetectionConfig.get().isCardEnabled();
  }

  /**
   * The count goes up only after show is called, so the next check in
   * shouldShowPredetectionUpsellFlag sees it.
   */
  private void showPredetectionUpsell() {
    dialogFactory.get().createNetworkDialog(updateInfo, releaseInfo, launchParams).show(getSupportFragmentManager(),
        PREDETECTION_DIALOG_TAG);
    predetectionShownCount++;
  }

  /**
   * Uses external storage when it is mounted and the data directory otherwise. Block size times
   * available blocks is computed in long, so 4096×250000 gives 1024000000 bytes without overflow.
   */
  private long getAvailableStorageBytes() {
    String dataDir =
        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            ? ExternalStorage.getExternalStorageDir(1).getPath()
            : Environment.getDataDirectory().getPath();
    StatFs stat = new StatFs(dataDir);
    return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
  }
}
