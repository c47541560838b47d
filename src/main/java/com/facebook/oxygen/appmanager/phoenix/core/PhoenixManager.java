/*
 * Drives one self-update at a time for a single configured package: it validates an incoming
 * release, downloads the APK, copies it into a sandbox file, verifies that copy and hands it to an
 * external installer service. Progress is persisted as one UpdateFlow in FlowStore. installVersion
 * creates the flow, and the asynchronous entry points onDownloadComplete and onInstallCallback
 * reload it and compare update ids before moving on. Control runs installVersion, then
 * onDownloadComplete, prepareSandboxApk, startVerification, startInstall, and finally
 * onInstallCallback, onInstallComplete and onInstallVersionSuccess. Failed steps end in one of
 * three report methods, which log analytics and, when handed a flow, record the failure and remove
 * its download, sandbox file and stored flow.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.installer.remote.BundleBuilder;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.phoenix.analytics.PhoenixEvents;
import com.facebook.oxygen.appmanager.phoenix.analytics.UpdateAnalytics;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.qe.PhoenixQeConfig;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.PreviousAttemptStore;
import com.facebook.oxygen.appmanager.phoenix.store.UpdateFlow;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.util.ApkInspector;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeException;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.common.verification.ExternalSignatureType;
import com.facebook.oxygen.common.verification.ZipVerifier;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallModuleInfo;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallParams;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallRequest;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point to the Phoenix. Provides high level APIs to initiate update and monitor
 * running operations.
 */
public class PhoenixManager {

  private static final String TAG = "PhoenixManager";
  /**
   * Extra key for the update id. installVersion writes it into the download's extras, and
   * onDownloadComplete and onInstallCallback read it back from their intents, where -1 means the
   * extra was absent.
   */
  private static final String UPDATE_ID = "phoenix_update_id";
  /**
   * 48 hours × 3,600,000 ms per hour = 172,800,000 ms. isInstallTimedOut treats a flow older than
   * this as stuck.
   */
  private static final long TWO_DAYS_MILLIS = 172800000L;

  /**
   * Volatile so the unsynchronized null check in getInstance sees a fully published instance once
   * another thread has assigned it inside the lock.
   */
  private static volatile PhoenixManager sInstance;
  private final Provider<UpdateAnalytics> eventLogger;
  private final Provider<PhoenixQeConfig> config;
  private final Provider<Clock> clock;
  private final Provider<Context> context;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<FileDownloader> downloader;
  private final Provider<InstallerClient> installerApi;
  private final Provider<ApkInspector> apkFileInspector;
  private final Provider<PackageManager> packageManager;
  private final Provider<PhoenixServiceContract> installIntentFactory;
  private final Provider<FlowStore> infoStore;
  private final Provider<PreviousAttemptStore> infoTracker;
  private final Provider<SdkStatusCollector> installerInfoProvider;
  private final Provider<RestrictedModeController> restrictedModeChecker;
  private final Provider<PhoenixConfig> phoenixConfig;
  /**
   * Resolved once at construction as a set, unlike the other dependencies, which are fetched
   * through get() at each use. Every member receives the package name after a successful install.
   */
  private final Set<PhoenixCallback> listeners;
  private final Provider<ZipVerifier> zipVerifier;
  private InjectionContext injectionScope;
  /**
   * Wraps counter increments so that a failing counters store is logged instead of breaking
   * checkDownloadState.
   */
  private final DownloadCounter downloadCounter;
  private final Provider<CountersStore> downloadCounterService;

  /**
   * Double-checked lazy creation: only the first caller that finds sInstance null takes the lock
   * and builds it. If PooledInjectionContext.obtain returns null, nothing is constructed and the
   * current value of sInstance, possibly null, is returned.
   */
  public static final PhoenixManager getInstance(InjectionContext context, Object ignored) {
    if (sInstance == null) {
      synchronized (PhoenixManager.class) {
        final PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(sInstance, context);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            // The scope is entered before construction and exited in a finally block, so it is
            // restored even if the constructor throws. The pooled context is released afterwards
            // in the outer finally.
            InjectorRegistry.enterScope(scopedContext);
            try {
              sInstance = new PhoenixManager(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return sInstance;
  }

  public PhoenixManager(InjectionContext context) {
    // Every dependency below is looked up against this child context and stored as a provider, so
    // each get() call resolves the binding at the point of use rather than here.
    this.injectionScope = new InjectionContext(0, context);
    this.eventLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_ANALYTICS_ID, injectionScope);
    this.config = InjectorRegistry.getLazy(BindingIds.BindingKeys.PHOENIX_QE_CONFIG_ID, injectionScope);
    this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, injectionScope);
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionScope);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    this.downloader = InjectorRegistry.getLazy(BindingIds.BindingKeys.FILE_DOWNLOADER_ID, injectionScope);
    this.installerApi = InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALLER_CLIENT, injectionScope);
    this.apkFileInspector = InjectorRegistry.getLazy(BindingIds.BindingKeys.APK_INSPECTOR_ID, injectionScope);
    this.packageManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    this.installIntentFactory =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT_ID, injectionScope);
    this.infoStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FLOW_STORE_ID, injectionScope);
    this.infoTracker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PREVIOUS_ATTEMPT_STORE_ID, injectionScope);
    this.installerInfoProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR_ID, injectionScope);
    this.restrictedModeChecker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionScope);
    this.phoenixConfig = InjectorRegistry.getLazy(BindingIds.BindingKeys.PHOENIX_CONFIG_ID, injectionScope);
    this.listeners =
        (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.PHOENIX_CALLBACKS_ID, injectionScope);
    this.zipVerifier = InjectorRegistry.getLazy(BindingIds.BindingKeys.ZIP_VERIFIER_ID, injectionScope);
    this.downloadCounterService =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE_ID, injectionScope);
    this.downloadCounter = new DownloadCounter();
  }

  /**
   * Creates new update version to be installed on the device. If there is an existing update-in-flight for same update
   * then this data is ignored.
   *
   * @param info object that describes the new update to be installed on the device
   */
  public void installVersion(ReleaseInfo info) {
    DebugLogger.debug(TAG, "installVersion(): release=%s", info);
    // Logged before any check, so every request is counted in analytics even when it is rejected
    // right below.
    eventLogger.get().logEventForRelease(PhoenixEvents.updateStarted, info);

    if (restrictedModeChecker.get().isRestricted()) {
      String error = "PHOENIX_RESTRICTED_MODE";
      String errorMsg = "Attempted to install an app while AppManager is in restricted mode.";
      logMessage(error, errorMsg);
      // reportReleaseFailure cleans up with a null flow, so rejecting a release here leaves any
      // update already in flight untouched.
      reportReleaseFailure(error, errorMsg, info);
      return;
    }

    // If we have installers on the system that are not compatible with Phoenix we are done.
    if (!phoenixConfig.get().hasFacebookPreloadSdk()) {
      StringBuilder installers = new StringBuilder();
      for (InstallerInfo installerInfo :
          installerInfoProvider.get().listInstallers()) {
        installers.append(installerInfo.packageName);
      }
      String error = "PHOENIX_PRELOAD_SDK_NOT_COMPATIBLE";
      String errorMsg = formatMessage("Preload sdk is not compatible with Phoenix. Installers='%s'", installers.toString());
      logMessage(error, errorMsg);
      reportReleaseFailure(error, errorMsg, info);
      return;
    }

    // Check if the releaseInfo matches our managed package name
    if (!phoenixConfig.get().getPackageName().equals(info.packageName)) {
      String error = "PHOENIX_INVALID_PACKAGE_NAME";
      String errorMsg = formatMessage("Managed package name=%s, release info used package name=%s", phoenixConfig.get().getPackageName(), info.packageName);
      logMessage(error, errorMsg);
      reportReleaseFailure(error, errorMsg, info);
      return;
    }

    // Check if the ReleaseInfo signature matches our manually configured signature
    if (!phoenixConfig.get().getSignature().equals(info.signature)) {
      String error = "PHOENIX_INVALID_SIGNATURE";
      String errorMsg = formatMessage("Invalid signature received=%s, expected=%s", info.signature, phoenixConfig.get().getSignature());
      logMessage(error, errorMsg);
      reportReleaseFailure(error, errorMsg, info);
      return;
    }

    // Being extra paranoid here, make sure URI was actually specified
    String downloadUri = info.fileDownloadUrl;
    if (StringUtils.isNullOrEmpty(downloadUri)) {
      String error = "PHOENIX_INVALID_DOWNLOAD_URI";
      String errorMsg = "Download uri wasn't specified. It's null or empty.";
      logMessage(error, errorMsg);
      reportReleaseFailure(error, errorMsg, info);
      return;
    }

    // The store holds at most one flow, so a new release either replaces the stored flow or is
    // skipped.
    Optional<UpdateFlow> currentInfo = infoStore.get().loadFlow();
    // Update exists we need to see if the new version code is higher make sure we are not running again.
    if (currentInfo.isPresent()) {
      UpdateFlow flowInfo = currentInfo.get();

      // Check if install is stuck or not
      if (isInstallTimedOut(flowInfo)) {
        eventLogger.get().logEventForFlow(PhoenixEvents.updateExpiring, flowInfo);
        reportInfoFailure("PHOENIX_INSTALL_EXCEEDS_TIME_LIMIT", "Install took too long.", flowInfo);
      } else if (info.versionCode > flowInfo.getReleaseVersionCode()) {
        // New version code
        eventLogger.get().logEventForFlow(PhoenixEvents.updateExpiring, flowInfo);
        // Example: stored flow at version 100 and incoming 101, so the old flow is failed and
        // cleared and 101 is scheduled. An incoming 100 or 99 takes the else branch instead.
        reportInfoFailure(
            "PHOENIX_RECEIVED_HIGHER_VERSION_CODE_THAN_EXISTS",
            formatMessage("Higher version exist: %d vs %d", info.versionCode, flowInfo.getReleaseVersionCode()),
            flowInfo);
      } else {
        // Check whether the pending download has already finished
        checkDownloadState(flowInfo);
        eventLogger.get().logEventForFlow(PhoenixEvents.updateExistsPending, flowInfo);
        // reportFailure cleans up with null, so the pending flow survives and this request is
        // simply dropped.
        reportFailure("PHOENIX_EXISTS_PENDING_INSTALL", formatMessage("Install still pending, skipping current request PhoenixInfo=%s", flowInfo));
        return;
      }
    }

    // Let's actually scedule an install
    String filename = phoenixConfig.get().getDownloadFileName();
    ProtocolConstants.DownloadNetworks allowedNetworks = info.allowedNetworks;
    // Mobile data is allowed only for MOBILE or ALL. Any other network setting, including null,
    // disables it.
    boolean allowMobileNetwork =
        allowedNetworks == ProtocolConstants.DownloadNetworks.MOBILE ||
        allowedNetworks == ProtocolConstants.DownloadNetworks.ALL;
    // This timestamp becomes the flow's creation time, which isInstallTimedOut later measures
    // against.
    final long now = clock.get().now();
    long uid = infoStore.get().nextUpdateId();
    // The update id travels with the download so that onDownloadComplete can match the finished
    // download to the stored flow.
    Extras extras = Extras.builder()
        .putBoolean("is_phoenix_download", true)
        .putLong(UPDATE_ID, uid)
        .build();

    // Look up the full signature among the external signatures of the release
    String fullSignature = PayloadParser.findMatching(
        info.externalSignatures,
        ExternalSignatureType.AsSignatureType.FULL);

    // Create a flow info for this new update
    UpdateFlow flowInfo = new UpdateFlow(
        uid,
        now,
        info.packageName,
        info.versionCode,
        info.versionName,
        info.fileDownloadUrl,
        info.signature,
        fullSignature,
        info.fileHash);
    // The flow is persisted before the download is enqueued, so a record with this update id
    // already exists once the download is running. It is saved again after enqueue to add the
    // download id.
    infoStore.get().saveFlow(flowInfo);

    // Create a config object to describe our download
    FileDownloader.DownloadConfig downloadConfig =
        new FileDownloader.DownloadConfig(
            false,
            downloadUri,
            filename,
            info.fileSize,
            allowMobileNetwork,
            false,
            extras);

    // Time to start the download
    final long downloadId;
    // Enqueue can refuse in restricted mode. The flow was already saved, so it is cleared
    // explicitly here, because reportReleaseFailure would not remove it.
    try {
        downloadId = downloader.get().enqueue(downloadConfig);
    } catch (RestrictedModeException e) {
        String error = "PHOENIX_RESTRICTED_MODE";
        String errorMsg = "Cannot proceed with download in restricted mode.";
        logMessage(error, errorMsg);
        infoStore.get().clearFlow();
        reportReleaseFailure(error, errorMsg, info);
        return;
    }
    flowInfo.setDownloadId(downloadId);
    // Second save. Until this point the stored flow has no assigned download id, and
    // checkDownloadState returns early on -1.
    infoStore.get().saveFlow(flowInfo);
    DebugLogger.debug(TAG, "installVersion(): started downloading with udpateId=%d, PhoenixInfo=%s", uid, flowInfo);
    eventLogger.get().logEventForFlow(PhoenixEvents.updateDownloading, flowInfo);
  }

  /**
   * Checks the state of the download.
   * If the download has already completed, then it will be treated as if we received the local completion notification.
   */
  private void checkDownloadState(UpdateFlow flows) {
    // The whole check is gated by the rollout flag, and each exit bumps a distinct counter so the
    // paths can be told apart.
    if (!config.get().isRolloutEnabled()) {
      // Skip download check
      downloadCounter.bumpCounter("/phoenix/download_state/skip_download_check");
      return;
    } else if (flows.getSandboxPath() != null) {
      // Skip download check, since the download was already copied
      // to the sandbox
      downloadCounter.bumpCounter("/phoenix/download_state/sandbox_path_exists");
      return;
    }

    // -1 marks a flow whose download id was never assigned, for example a flow saved before
    // enqueue returned.
    long downloadId = flows.getDownloadId();
    if (downloadId == -1) {
      downloadCounter.bumpCounter("/phoenix/download_state/invalid_download_id");
      return;
    }

    // The downloader may no longer know the id, for example after remove() was called on it.
    // Nothing is done in that case.
    Optional<DownloadInfo> downloadInfo = downloader.get().getDownloadInfo(downloadId);
    if (!downloadInfo.isPresent()) {
      downloadCounter.bumpCounter("/phoenix/download_state/missing_download_info");
      return;
    }

    final DownloadInfo download = downloadInfo.get();
    // Both final states, successful and failed, are forwarded. Pending or unknown states only bump
    // the wrong_download_status counter.
    final boolean isDownloadSuccess = (download.status == DownloadStatus.STATUS_SUCCESSFUL || download.status == DownloadStatus.STATUS_FAILED);
    if (isDownloadSuccess) {
      // Status and reason are passed as their integer forms, the same encoding onDownloadComplete
      // reads from the download_status and download_failure_reason extras.
      installIntentFactory.get().notifyDownloadComplete(
          flows.getUpdateId(),
          download.status.asInt(),
          download.reason.asInt());
      downloadCounter.bumpCounter("/phoenix/download_state/download_complete");
    } else {
      downloadCounter.bumpCounter("/phoenix/download_state/wrong_download_status");
    }
  }

  protected void onDownloadComplete(Intent intent) {
    // Once download is complete we need to verify file was sucessfully downloaded
    // and has the signature we expect.
    final int status;
    final int reason;
    // -1 is the default when the UPDATE_ID extra is missing. It is treated as its own failure
    // because no stored flow can be matched to it.
    final long updateId = intent.getLongExtra(UPDATE_ID, -1);

    // Ensure that we have comming down phoenix update id
    if (updateId == -1) {
      // If a flow exists it is failed and cleaned up. Otherwise only a generic failure is logged.
      Optional<UpdateFlow> info = infoStore.get().loadFlow();
      String msg;
      if (info.isPresent()) {
        msg = formatMessage("onDownloadComplete(): Missing phoenix update id for intent: %s PhoenixInfo: %s", intent, info.get());
        reportInfoFailure("PHOENIX_UPDATE_ID_MISSING", msg, info.get());
      } else {
        msg = formatMessage("onDownloadComplete(): Missing phoenix update id for intent: %s", intent);
        reportFailure("PHOENIX_UPDATE_ID_MISSING", msg);
      }
      // The error log is written after reporting, using the message chosen by whichever branch
      // ran.
      String error = "PHOENIX_UPDATE_ID_MISSING";
      logMessage(error, msg);
      return;
    }

    // Retrieve download status information
    status = intent.getIntExtra(
        "download_status",
        DownloadStatus.STATUS_UNKNOWN.asInt());
    // Missing extras fall back to STATUS_UNKNOWN and UNKNOWN. An unknown status then fails the
    // STATUS_SUCCESSFUL check below and ends as PHOENIX_DOWNLOAD_INVALID_STATE.
    reason = intent.getIntExtra(
        "download_failure_reason",
        DownloadReason.UNKNOWN.asInt());
    DebugLogger.debug(TAG,
        "onDownloadComplete(): updateId=%d, status=%s",
        updateId,
        DownloadStatus.stringify(status));

    // Retrieve our verification data
    Optional<UpdateFlow> updateInfo = infoStore.get().loadFlow();
    if (!updateInfo.isPresent()) {
      // Analytics still record the download with placeholder details, because no flow is available
      // to describe it.
      eventLogger.get().logEventWithDetails(PhoenixEvents.updateDownloaded, -1L, "unknown", 0, "unknown", null, null);

      String error = "PHOENIX_UPDATE_INFO_MISSING";
      String errorMsg = formatMessage("onDownloadComplete(): PhoenixInfo missing. updateId=%d", updateId);
      logMessage(error, errorMsg);
      reportFailure(error, errorMsg);
      return;
    }
    UpdateFlow flowInfo = updateInfo.get();
    eventLogger.get().logEventForFlow(PhoenixEvents.updateDownloaded, flowInfo);

    // Validate that the update info is consitent
    if (flowInfo.getUpdateId() != updateId) {
      // A different stored id means this completion belongs to an older download. Replacing a flow
      // in installVersion assigns a new id, so a late event from the replaced download lands here
      // and fails the current flow.
      String error = "PHOENIX_UPDATE_ID_MISMATCH";
      String errorMsg = formatMessage("onDownloadComplete(): PhoenixInfo updateId mismatch found: updateId=%d, received updateId=%d",
          flowInfo.getUpdateId(),
          updateId);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // First check if the download failed
    if (status == DownloadStatus.STATUS_FAILED.asInt()) {

      // The storage state of the download directory is added to the message to help diagnose
      // failures caused by missing or unmounted storage.
      String storage = Environment.getStorageState(downloader.get().getDownloadDirectory());

      String error = "PHOENIX_DOWNLOAD_FAILED";
      String errorMsg = formatMessage("Download failed: status = %s, reason = %s, storageState = %s",
          DownloadStatus.stringify(status),
          DownloadReason.stringify(reason),
          storage);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } else if (status != DownloadStatus.STATUS_SUCCESSFUL.asInt()) {
      // Any status other than failed or successful, such as a still-running or unknown one, is
      // treated as a failure of the flow.
      String error = "PHOENIX_DOWNLOAD_INVALID_STATE";
      String errorMsg = formatMessage("Unexpected download state: state=%s, reason=%s",
          DownloadStatus.stringify(status),
          DownloadReason.stringify(reason));
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // No errors so far let's now create sandbox directory and copy over the apk
    prepareSandboxApk(flowInfo);
  }

  /**
   * Prepare a sandbox copy of the APK.
   */
  private void prepareSandboxApk(UpdateFlow flowInfo) {
    // From here until the install callback, every step runs synchronously on the caller's thread.
    // Each failure calls reportInfoFailure and returns.
    DebugLogger.debug(TAG, "prepareSandboxApk: PhoenixInfo=%s", flowInfo);
    eventLogger.get().logEventForFlow(PhoenixEvents.updateSandboxing, flowInfo);

    if (StringUtils.isNullOrEmpty(flowInfo.getReleasePackageName())) {
      String error = "PHOENIX_INVALID_PACKAGE_NAME";
      String errorMsg = "Package name missing or null";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } else if (flowInfo.getReleaseVersionCode() == 0) {
      // A version code of 0 is treated as unset. startVerification relies on this value when it
      // compares against the archive's version code.
      String error = "PHOENIX_INVALID_VERSION_CODE";
      String errorMsg = "Version code missing";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Create a sandbox file, where we can safely test the contents of the apk
    File sandboxApk = phoenixConfig.get().getSandboxApk();
    // Any leftover file from an earlier attempt is deleted first. The exists() check catches a
    // failed delete, because that return value is ignored.
    sandboxApk.delete();
    if (sandboxApk.exists()) {
      String error = "PHOENIX_FILE_EXISTS";
      String errorMsg = "Failed to remove previously allocated sandbox file.";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }
    try {
      // The sandbox path is persisted right after creation. Once it is set, checkDownloadState
      // skips the download check and cleanUpPhoenixInfo deletes the file on any later failure.
      sandboxApk.createNewFile();
      flowInfo.setSandboxPath(sandboxApk.getCanonicalPath());
      infoStore.get().saveFlow(flowInfo);
    } catch (IOException e) {
      String error = "PHOENIX_COPY_TO_SANDBOX";
      String errorMsg = "Failed to create sandbox apk file.";
      logError(error, e, errorMsg);
      reportInfoFailure(error, errorMsg + " " + e.toString(), flowInfo);
      return;
    }

    // Restrict write access to the sandbox file to its owner.
    if (!sandboxApk.setWritable(false, false)) {
      // Two steps are needed: the first call clears write permission for everyone, and the second
      // restores it for the owner only. Either call returning false fails the flow.
      String error = "PHOENIX_SET_PERMISSIONS";
      String errorMsg = "Failed to unset writable for all.";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } else if (!sandboxApk.setWritable(true, true)) {
      String error = "PHOENIX_SET_PERMISSIONS";
      String errorMsg = "Failed to set writable to owner.";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // copyDownloadToFile raises FileNotFoundException when the download or its local URI is
    // missing, and IOException for other copy errors. The two are reported under different error
    // codes.
    try {
      copyDownloadToFile(flowInfo.getDownloadId(), sandboxApk);
    } catch (FileNotFoundException e) {
      String error = "PHOENIX_FILE_NOT_FOUND";
      String errorMsg = formatMessage("File not found: %s", flowInfo);
      logError(error, e, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } catch (IOException e) {
      String error = "PHOENIX_FILE_IO_EXCEPTION";
      String errorMsg = formatMessage("File io exception. %s", flowInfo);
      logError(error, e, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Remove downloaded file since we are having local copy
    // and starting to verifying it.
    downloader.get().remove(flowInfo.getDownloadId());
    // The downloaded file has been removed, so verification works only on the sandbox copy.
    // cleanUpPhoenixInfo will call remove() again with the same id later.
    startVerification(flowInfo);
  }

  /**
   * Starts verification by first verifying the file hash
   * for the APK. Then pass the file to the ZipVerifier to
   * detect if file is malicious. Last we use the package manager
   * to check the APK file expected information.
   */
  private void startVerification(UpdateFlow flowInfo) {
    DebugLogger.debug(TAG, "startVerification");
    eventLogger.get().logEventForFlow(PhoenixEvents.updateVerifying, flowInfo);

    // Let's make sure we have sandbox apk path
    String absoluteSandbox = flowInfo.getSandboxPath();
    // The path is saved in prepareSandboxApk. A flow that reaches here without it is failed rather
    // than verified.
    if (absoluteSandbox == null) {
      String error = "PHOENIX_MISSING_SANDBOX_PATH";
      String errorMsg = formatMessage("Sandbox apk path is null.");
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // First verify the file hash
    File destinationApk = new File(absoluteSandbox);
    String remoteFileHash = flowInfo.getReleaseFileHash();
    // Compares the SHA-256 of the sandbox copy with the hash from the release. A null release hash
    // always fails.
    if (!verifyFileHash(destinationApk, remoteFileHash)) {
      String error = "PHOENIX_INVALID_FULL_FILE";
      String errorMsg = formatMessage("Failed to verify full apk file. File hash doesn't match the following one: '%s'", remoteFileHash);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Check for a malicious zip file
    try {
      // The zip check runs only after the hash matches. A SecurityException and an IOException map
      // to different error codes; for an IOException the message comes from the APK inspector's
      // description of the file.
      zipVerifier.get().verify(destinationApk);
    } catch (SecurityException se) {
      String error = "PHOENIX_MALICIOUS_ZIP_FILE";
      String errorMsg = formatMessage("Malicious zip: %s", se.getMessage());
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } catch (IOException ioe) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = apkFileInspector.get().describeApk(destinationApk);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Now that file hash is verified we can feed the file to package manager and let it crunch it for us.
    PackageInfo packageInfo = packageManager.get().getPackageArchiveInfo(getCanonicalPathOrNull(destinationApk), PackageManager.GET_SIGNATURES);
    // A null result means the package manager could not parse the archive. Its description is
    // taken from the inspector, as with a zip IOException.
    if (packageInfo == null) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = apkFileInspector.get().describeApk(destinationApk);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Check that package extracted from the apk is same as the one we expect
    if (!phoenixConfig.get().getPackageName().equals(packageInfo.packageName)) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = formatMessage("Malformed apk. Package extracted: %s, expected: %s", packageInfo.packageName, phoenixConfig.get().getPackageName());
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Check that version extracted from the apk is same as the one we expect
    int expectedVersion = flowInfo.getReleaseVersionCode();
    // The archive's version code must equal the release version recorded in the flow. Example:
    // release 101 with an archive reporting 100 fails here.
    if (expectedVersion != packageInfo.versionCode) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = formatMessage("Malformed apk. Version extracted: %d, expected: %d", packageInfo.versionCode, expectedVersion);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Check that we have just 1 signature in the apk
    if (packageInfo.signatures == null) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = formatMessage("Malformed apk. Has not signatures.");
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    } else if (packageInfo.signatures.length != 1) {
      String error = "PHOENIX_INVALID_APK_FILE";
      String errorMsg = formatMessage("Malformed apk. Expected exactly one signature in apk file. Instead saw %d", packageInfo.signatures.length);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Check that a known signature is present
    String apkSignature = HashUtil.sha1Base64(packageInfo.signatures[0].toByteArray());
    // The single signing certificate is hashed as SHA-1 and Base64-encoded, then compared with the
    // configured signature string, the same value installVersion compared against the release.
    if (!phoenixConfig.get().getSignature().equals(apkSignature)) {
      String error = "PHOENIX_INVALID_SIGNATURE";
      String errorMsg = formatMessage("Malformed apk. Signature in apk file (%s) is not the one we expect (%s)", apkSignature, phoenixConfig.get().getSignature());
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    startInstall(flowInfo);
  }

  /**
   * Starts installer process.
   */
  @SuppressLint("CatchGeneralException")
  private void startInstall(final UpdateFlow flowInfo) {
    DebugLogger.debug(TAG, "startInstall: PhoenixInfo=%s", flowInfo);
    eventLogger.get().logEventForFlow(PhoenixEvents.updateInstalling, flowInfo);

    // Restricted mode is checked again because time may have passed since installVersion checked
    // it, while the download and verification ran.
    if (restrictedModeChecker.get().isRestricted()) {
      String error = "PHOENIX_RESTRICTED_MODE";
      String errorMsg = "Attempted to install an app while AppManager is in restricted mode.";
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Feature support is probed in a fixed order: the module API first, then the legacy API. If
    // neither is supported, the flow fails without any installer call.
    try {
      // Prefer the module install API, fall back to the legacy apk install.
      if (installerApi.get().isFeatureSupported(6)) {
        installWithModuleApi(flowInfo);
      } else if (installerApi.get().isFeatureSupported(2)) {
        installLegacy(flowInfo);
      } else {
        reportInfoFailure("PHOENIX_INSTALLER_INCOMPATIBLE_API", "Incompatible API.", flowInfo);
      }
    } catch (Throwable e) {
      // Catching Throwable turns remote, I/O and IllegalStateException failures from either
      // install path into a flow failure with cleanup, instead of letting them propagate.
      String error = "PHOENIX_INSTALLER_API_FAILED";
      String errorMsg = formatMessage("Calling installerApi failed with exception=%s", e.getMessage());
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
    }
  }

  private void installLegacy(UpdateFlow flowInfo) throws RemoteException, IOException {
    String absoluteSandbox = flowInfo.getSandboxPath();
    // Thrown as IllegalStateException, which startInstall catches and reports as
    // PHOENIX_INSTALLER_API_FAILED.
    if (absoluteSandbox == null) {
      throw new IllegalStateException("No sandbox apk path specified.");
    }
    String packageName = flowInfo.getReleasePackageName();
    File apkFile = new File(absoluteSandbox);
    // The callback is built from the flow's update id. onInstallCallback compares the id it
    // receives against the stored flow.
    IntentSender callback =
        installIntentFactory.get().createInstallCallbackIntent(
            flowInfo.getUpdateId());

    BundleBuilder configBuilder = new BundleBuilder();
    configBuilder.setPackageName(packageName);

    // Legacy sequence: get a staging URI, stream the APK to it, then request the install for that
    // URI with only the package name configured.
    Uri fileUri = installerApi.get().getApkStagingUri();
    installerApi.get().uploadApkStream(fileUri, apkFile);
    installerApi.get().install(fileUri, configBuilder, callback);
  }

  private void installWithModuleApi(UpdateFlow flowInfo) throws RemoteException, IOException {
    String absoluteSandbox = flowInfo.getSandboxPath();
    if (absoluteSandbox == null) {
      throw new IllegalStateException("No sandbox apk path specified.");
    }
    File apkFile = new File(absoluteSandbox);

    // Module sequence: acquire a session, get that session's staging URI, and upload the APK there
    // before building the request.
    long sessionId = installerApi.get().acquireSessionId();
    Uri fileUri = installerApi.get().getStagingUri(sessionId);
    installerApi.get().uploadApk(fileUri, apkFile);

    InstallModuleInfo moduleInfo = new InstallModuleInfo("@base@");
    moduleInfo.setUri(fileUri);

    String signature = flowInfo.getReleaseExternalSignature();
    // The full signature was looked up from the release's external signatures in installVersion.
    // When present, it is Base64-decoded and attached as the module's full hash. When absent, the
    // module is sent without one.
    if (signature != null) {
      moduleInfo.putSignature(InstallModuleInfo.SignatureType.FULL_HASH, PayloadParser.decodeBase64(signature));
    }
    // The request always carries exactly one module, the base APK uploaded above.
    List<InstallModuleInfo> modules = new ArrayList<>();
    modules.add(moduleInfo);

    InstallParams params = new InstallParams();
    params.setPackageName(flowInfo.getReleasePackageName());

    InstallRequest request = new InstallRequest();
    request.setInstallParams(params);
    request.setModules(modules);

    IntentSender callback = installIntentFactory.get().createInstallCallbackIntent(flowInfo.getUpdateId());
    installerApi.get().installV2(request, callback);
  }

  public void onInstallCallback(Intent intent) {
    long updateId = intent.getLongExtra(UPDATE_ID, -1);
    // Same missing-id handling as onDownloadComplete: fail the stored flow if there is one,
    // otherwise report a generic failure, then log.
    if (updateId == -1) {
      Optional<UpdateFlow> info = infoStore.get().loadFlow();
      String errorMsg;
      if (info.isPresent()) {
        String error = "PHOENIX_UPDATE_ID_MISSING";
        errorMsg = formatMessage("onInstallCallback(): Missing phoenix update id for intent: %s PhoenixInfo: %s", intent, info.get());
        reportInfoFailure(error, errorMsg, info.get());
      } else {
        String error = "PHOENIX_UPDATE_ID_MISSING";
        errorMsg = formatMessage("onInstallCallback(): Missing phoenix update id for intent: %s", intent);
        reportFailure(error, errorMsg);
      }
      String error = "PHOENIX_UPDATE_ID_MISSING";
      logMessage(error, errorMsg);
      return;
    }

    // When the status extra is absent, -10001 is used. It differs from STATUS_SUCCESS, which is 0,
    // so onInstallComplete treats that case as a failure.
    int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -10001);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    DebugLogger.info(TAG,
        "onInstallCallback(): updateId=%d, result=%d, msg=%s",
        updateId,
        result,
        message);
    onInstallComplete(result, message, updateId);
  }

  /**
   * Callback from installer intent to verify if operation success or not
   * @param errorCode status code (0 indicates success, any other value indicates a problem)
   * @param message result message.
   * @param updateId update id
   */
  protected void onInstallComplete(int errorCode, String message, long updateId) {
    DebugLogger.info(TAG,
        "onInstallComplete: updateId=%d, errorCode=%d, message=%s",
        updateId,
        errorCode,
        message);

    // Without a stored flow there is nothing to validate or clean up, so only a generic failure is
    // reported.
    Optional<UpdateFlow> installInfo = infoStore.get().loadFlow();
    if (!installInfo.isPresent()) {
      String error = "PHOENIX_UPDATE_INFO_MISSING";
      String errorMsg = formatMessage("onInstallComplete(): PhoenixInfo missing. updateId=%d", updateId);
      logMessage(error, errorMsg);
      reportFailure(error, errorMsg);
      return;
    }
    UpdateFlow flowInfo = installInfo.get();

    // Validate that the update info is consitent
    if (flowInfo.getUpdateId() != updateId) {

      String error = "PHOENIX_UPDATE_ID_MISMATCH";
      String errorMsg = formatMessage("onInstallComplete(): PhoenixInfo updateId mismatch found: updateId=%d, received updateId=%d",
          flowInfo.getUpdateId(),
          updateId);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
      return;
    }

    // Only PackageInstaller.STATUS_SUCCESS counts as installed. Every other code, including
    // pending-action codes, is reported as PHOENIX_OPERATION_FAILED with the installer's message.
    boolean hasError = errorCode != PackageInstaller.STATUS_SUCCESS;
    if (hasError) {
      String error = "PHOENIX_OPERATION_FAILED";
      String errorMsg = formatMessage("Failed to install AppManager, error: %d, message: %s", errorCode, message);
      logMessage(error, errorMsg);
      reportInfoFailure(error, errorMsg, flowInfo);
    } else {
      onInstallVersionSuccess(flowInfo);
    }
  }

  private void onInstallVersionSuccess(UpdateFlow flowInfo) {
    DebugLogger.debug(TAG, "onInstallVersionSuccess()");

    // Record all the successful installs
    infoTracker.get().recordSuccess(flowInfo);

    eventLogger.get().logEventForFlow(PhoenixEvents.updateSuccess, flowInfo);

    // Start cleanup process
    cleanUpPhoenixInfo(flowInfo);

    // Let's notify our listeners
    for (PhoenixCallback listener : listeners) {
      // Each listener is isolated: a throwing listener is logged and the remaining listeners are
      // still notified.
      try {
        listener.onResult(flowInfo.getReleasePackageName());
      } catch (Throwable t) {
        String error = "PHOENIX_PHOENIX_LISTENER_CRASHED";
        errorReporter.get().logError(error, t);
      }
    }
  }

  /**
   * Attempts to report update failure during a release check
   */
  void reportReleaseFailure(String error, String msg, ReleaseInfo info) {
    // Used for rejections before a flow exists for the release. Cleanup with null does nothing, so
    // any stored flow stays as it was.
    DebugLogger.warn(TAG, "%s %s", error, msg);
    eventLogger.get().reportFailedForRelease(error, msg, info);
    cleanUpPhoenixInfo(null);
  }

  /**
   * Attempts to report update failure
   */
  void reportInfoFailure(String error, String msg, UpdateFlow flowInfo) {
    DebugLogger.warn(TAG, "%s %s", error, msg);
    // The only report method that records the failure in the previous-attempt store. It then
    // removes the flow's download, sandbox file and stored record.
    infoTracker.get().recordFailure(flowInfo, error, msg);
    eventLogger.get().reportFailedForFlow(error, msg, flowInfo);
    cleanUpPhoenixInfo(flowInfo);
  }

  /**
   * Forces failure to be reported.
   */
  void reportFailure(String error, String msg) {
    DebugLogger.warn(TAG, "%s %s", error, msg);
    // Logged with placeholder release details because no flow or release is at hand. As with
    // reportReleaseFailure, nothing is cleaned up.
    eventLogger.get().logEventWithDetails(PhoenixEvents.updateFailed, -1L, "", 0, "", error, msg);
    cleanUpPhoenixInfo(null);
  }

  /**
   * Tries to delete all files related to Phoenix process
   */
  private void cleanUpPhoenixInfo(UpdateFlow flowInfo) {
    DebugLogger.debug(TAG, "onInstallVersionCleanup: PhoenixInfo=%s", flowInfo);
    // A null flow makes cleanup a no-op, so reportReleaseFailure and reportFailure never clear the
    // store.
    if (flowInfo == null) {
      return;
    }

    // Clean up downloaded file, it might still be on disk
    long downloadId = flowInfo.getDownloadId();
    // -1 means no download was assigned. Otherwise the download is removed, even if
    // prepareSandboxApk already removed it.
    if (downloadId != -1) {
      FileDownloader downloader = this.downloader.get();
      downloader.remove(flowInfo.getDownloadId());
    }

    // Remove sandbox file if any
    String absoluteSandbox = flowInfo.getSandboxPath();
    if (absoluteSandbox != null) {
      File destinationApk = new File(absoluteSandbox);
      if (destinationApk.exists()) {
        destinationApk.delete();
      }
    }

    // Clearing the store last leaves the slot free, so the next installVersion call starts a new
    // flow instead of skipping.
    infoStore.get().clearFlow();
  }

  private void copyDownloadToFile(long downloadId, File targetApkFile) throws IOException {
    Optional<DownloadInfo> download = downloader.get().getDownloadInfo(downloadId);
    // Both missing-download cases raise FileNotFoundException so that prepareSandboxApk reports
    // them as PHOENIX_FILE_NOT_FOUND.
    if (!download.isPresent()) {
      throw new FileNotFoundException("Download " + downloadId + " was not found.");
    }
    DownloadInfo downloadInfo = download.get();
    if (!downloadInfo.localUri.isPresent()) {
      throw new FileNotFoundException("Download " + downloadId + " didn't have local downloaded file.");
    }
    // The local URI is opened through the ContentResolver rather than as a file path, so content
    // URIs returned by the downloader work too.
    Uri downloadedUri = Uri.parse(downloadInfo.localUri.get());

    ContentResolver resolver = context.get().getContentResolver();
    ParcelFileDescriptor parcelFd = null;

    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      // openFileDescriptor itself throws FileNotFoundException when the URI cannot be opened. That
      // case also reaches the caller as PHOENIX_FILE_NOT_FOUND.
      parcelFd = resolver.openFileDescriptor(downloadedUri, "r");
      if (parcelFd != null) {
        inputStream = new FileInputStream(parcelFd.getFileDescriptor());
        outputStream = new FileOutputStream(targetApkFile);
        ByteStreams.copy(inputStream, outputStream);
      } else {
        // A null descriptor becomes a plain IOException, which is reported as
        // PHOENIX_FILE_IO_EXCEPTION.
        throw new IOException("Cannot create file descriptor for " + downloadedUri);
      }
    } finally {
      // The streams are closed before the descriptor they wrap. Null resources are fine, because
      // Closeables.close does nothing for null.
      closeQuietly(inputStream);
      closeQuietly(outputStream);
      closeQuietly(parcelFd);
    }
  }

  void closeQuietly(Closeable resource) {
    try {
      // With swallowIOException set to true, Closeables logs and swallows close errors itself. The
      // catch is there only to satisfy the checked exception.
      Closeables.close(resource, true);
    } catch (IOException e) {
      // Errors on close are ignored.
    }
  }

  /**
   * Check if install has been stuck for to long time
   */
  private boolean isInstallTimedOut(UpdateFlow flowInfo) {
    long now = clock.get().now();

    long startTime = flowInfo.getCreatedTimestamp();
    // A start time that was never set counts as timed out
    if (startTime <= 0L) {
      // Example: a flow saved with creation time 0 is failed as stuck on the next installVersion
      // call, whatever the clock reads.
      return true;
    }

    // The absolute difference also expires a flow whose start time lies more than two days in the
    // future, for example after the clock was set back.
    long differenceTime = Math.abs(now - startTime);

    // Strictly greater: a difference of exactly 172,800,000 ms is not yet timed out, and
    // 172,800,001 ms is.
    return differenceTime > TWO_DAYS_MILLIS;
  }

  /**
   * Verifies that file hash is same as the one we received from the server/
   *
   * @param file file whose contents we want to check.
   * @param remoteFileHash file hash received from server.
   * @return boolean if hash matches or not
   */
  private boolean verifyFileHash(File file, String remoteFileHash) {
    // If we do not have remote file hash to compare against we are done here.
    if (remoteFileHash == null) {
      return false;
    }

    // Validate the hash of the file which contains the apk archive
    String destinationHash = HashUtil.sha256File(file);
    // Plain case-sensitive string equality, so the server hash must use the same encoding and case
    // that HashUtil.sha256File produces.
    return remoteFileHash.equals(destinationHash);
  }

  /**
   * Retrieves string value of the canonical path to the file or null. Since getCanonicalPath can
   * throw and we want to gracefully fail on exceptions this is convenient helper function.
   *
   * @param file instance of the file for which we want to retrieve canonical path.
   * @return path to the file or null if failed.
   */
  private String getCanonicalPathOrNull(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      logError("PHOENIX_GET_CANICAL_PATH_FAILED", e, "Failed getting canonicalPath.");
      // Returning null lets startVerification continue. The package manager then gets a null path,
      // and a null result from it is reported as an invalid APK.
      return null;
    }
  }

  private String formatMessage(String errorMsg, Object... args) {
    // Without arguments the text is returned as is, so a literal % in a fixed message is never
    // treated as a format specifier.
    if (args.length == 0) {
      return errorMsg;
    }
    try {
      return StringUtils.format(errorMsg, args);
    } catch (Throwable t) {
      // There was a error most likely with formatting error so lets not format at all.
      errorReporter.get().logError("PHOENIX_INVALID_FORMAT_STRING", errorMsg, t);
      // On a formatting error the raw template is returned, so callers always receive a message,
      // just without the arguments filled in.
      return errorMsg;
    }
  }

  private void logError(String error, Throwable t, String errorMsg, Object... args) {
    // Formats, then writes to both the debug log and the error reporter under the given error
    // code. logMessage passes a null throwable.
    errorMsg = formatMessage(errorMsg, args);
    DebugLogger.error(TAG, t, errorMsg);
    errorReporter.get().logError(error, errorMsg, t);
  }

  private void logMessage(String error, String errorMsg, Object... args) {
    // The message-only variant of logError, used where there is no exception to attach.
    logError(error, null, errorMsg, args);
  }

  private class DownloadCounter {

    @SuppressLint("CatchGeneralException")
    private void bumpCounter(String name) {
      try {
        CountersStore countersService = downloadCounterService.get();
        countersService.incrementCounter(name);
      } catch (Exception e) {
        // Counter failures are logged under the class tag and never rethrown, so the
        // download-state check keeps running.
        ErrorLogger errorLogger = errorReporter.get();
        errorLogger.logError(TAG, "Phoenix download counter bump failed", e);
      }
    }
  }
}
