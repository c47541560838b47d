/*
 * Drives the download phase of an update, from the first request to the hand-off to post-download
 * processing. startDownload either parks the update in the download queue, reuses a prefetched
 * APK, or enqueues the main binary and any modules through the single-file or the multi-file
 * downloader, and records download ids, the chosen API and the metered flag on the update and
 * module records. The three completion callbacks each check that the update is still DOWNLOADING,
 * persist the status and local paths, and report failures. They then call
 * maybeMoveToPostProcessing, which starts processing once every expected binary reads as
 * successful. Every collaborator is looked up through ServiceLocator with the instance's injector.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.net.Uri;
import android.os.Environment;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadConfig;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.DownloadNetworks;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo.UpdateInfoSnapshot;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.BinaryType;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseDownloaderApi;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.queue.DownloadQueueManager;
import com.facebook.oxygen.appmanager.update.util.SafeFileNameUtil;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeException;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Iterator;

/**
 * Helper class that manages the downloads during the update process.
 */
public class UpdateDownloadManager {
  /**
   * Class object passed as the tag to every DebugLogger call in this class.
   */
  private static final Class<?> TAG = UpdateDownloadManager.class;

  /**
   * Injection context used for every ServiceLocator.getInstance lookup below. Collaborators are
   * fetched per call rather than cached in fields.
   */
  private InjectionContext mInjector;
  /**
   * Wraps the caller's context in a new InjectionContext instead of storing it directly.
   */
  public UpdateDownloadManager(InjectionContext injector) {
    mInjector = new InjectionContext(12, injector);
  }

  /**
   * The order of the checks matters. A final update is left alone. Queue eligibility is tested
   * before any download is created, so a queued update gets no download ids. Only then is the
   * transfer path chosen: prefetched file first, then multi-file when shouldUseMultiFileDownloader
   * allows it, else single-file.
   */
  protected void startDownload(UpdateInfo updateInfo) {
    DebugLogger.debug(TAG, "startDownload(): %s", updateInfo);

    // Download should proceed only if update is in the appropriate state
    if (updateInfo.isFinal()) {
      DebugLogger.debug(TAG,
        "startDownload(): Skipping. Update %d is already in final state \"%s\"",
        updateInfo.getUpdateId(), updateInfo.getState());
      return;
    }

    // Put the update in the download queue when the queue manager takes it
    DownloadQueueManager downloadQueueManager = ((DownloadQueueManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.DOWNLOAD_QUEUE_MANAGER, this.mInjector));
    // When the queue manager accepts the update, only its state changes to QUEUED_DOWNLOAD,
    // stamped with the current clock time. Nothing is enqueued with a downloader.
    // resumeQueuedDownload later runs startDownload again for such an update.
    if (downloadQueueManager.enqueueIfEligible(updateInfo)) {
      updateInfo.newEditor()
        .setStateAndTs(UpdateState.QUEUED_DOWNLOAD,
          ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.mInjector)).now())
        .commit();
      return;
    }

    // Reuse a prefetched APK if there is one
    String prefetchedApkUri = updateInfo.getSnapshot().getPrefetchedApkUri();
    // A prefetched file skips the downloader entirely. The update is written as DOWNLOADING with
    // STATUS_SUCCESSFUL, and both the total and current sizes are set to the release file size (0
    // when unknown), so progress reads as complete. For example, a release size of 5000 gives
    // 5000/5000.
    if (prefetchedApkUri != null) {
      // Mark the prefetched binary as downloaded
      updateInfo.newEditor()
        .setStateAndTs(UpdateInfoContract.UpdateState.DOWNLOADING,
              ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.mInjector)).now())
        .setDownloadStatus(DownloadStatus.STATUS_SUCCESSFUL.asInt())
        .setDownloadTotalSize(updateInfo.getSnapshot().getReleaseFileSize(0L))
        .setDownloadCurrentSize(updateInfo.getSnapshot().getReleaseFileSize(0L))
        .commit();
      // Only the path component of the stored URI is kept. Its absolute form becomes the download
      // local file, and the update is then handed to an UpdateTask on the background executor.
      Uri existingUri = Uri.parse(prefetchedApkUri);
      File existingFile = new File(existingUri.getPath());
      // Set the downloaded file local paths.
      updateInfo.newEditor().setDownloadLocalFile(existingFile.getAbsolutePath()).commit();
      ((com.google.common.util.concurrent.ListeningExecutorService) ServiceLocator.getInstance(11, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this.mInjector))
        .execute(new UpdateTask(this, updateInfo));
    } else if (shouldUseMultiFileDownloader(updateInfo)) {
      startMultiFileDownload(updateInfo);
    } else {
      startSingleFileDownload(updateInfo);
    }
  }

  /**
   * Changes network limits of a running download. It returns false without changing anything
   * unless all four checks pass: the update is DOWNLOADING, its download API is CATALYST, it has a
   * single-file download id, and the connectivity checker permits restriction changes. Otherwise
   * the result is whatever the file downloader reports. Only allowMetered is persisted on the
   * update; allowRoaming is passed through.
   */
  public boolean updateNetworkUsageRestrictions(UpdateInfo updateInfo, boolean allowMetered, boolean allowRoaming) {
    // Verify conditions.
    if (updateInfo.getState() != UpdateState.DOWNLOADING) {
      DebugLogger.debug(TAG, "updateNetworkUsageRestrictions(): failed. Update not in downloading state: %s", updateInfo);
      return false;
    }
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    // An unset API defaults to ANDROID here, so an update without a recorded API fails this check.
    if (snapshot.getDownloadApi(UseDownloaderApi.ANDROID) != UseDownloaderApi.CATALYST) {
      DebugLogger.debug(TAG, "updateNetworkUsageRestrictions(): failed. Update not downloaded by Catalyst: %s", updateInfo);
      return false;
    }
    // Only startSingleFileDownload records this id, and only for non-module scopes. Multi-file and
    // module-scoped updates therefore read the -1 default and are rejected.
    long downloadId = snapshot.getDownloadId(-1L);
    if (downloadId == -1L) {
      DebugLogger.debug(TAG, "updateNetworkUsageRestrictions(): failed. Invalid download id: %s", updateInfo);
      return false;
    }
    ConnectivityChecker connectivityChecker = (ConnectivityChecker) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this.mInjector);
    if (!connectivityChecker.canUpdateNetworkRestrictions()) {
      return false;
    }

    // Store the metered setting in the update info.
    updateInfo.newEditor().setDownloadAllowMetered(allowMetered).commit();
    // The metered flag is committed before the downloader is called, so it stays stored even when
    // updateNetworkRestriction returns false. isMeteredDownloadAllowed then prefers this stored
    // value on a later start.
    FileDownloader fileDownloader = ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector));
    return fileDownloader.updateNetworkRestriction(downloadId, allowMetered, allowRoaming, FileDownloader.NetworkRestrictionUpdateReason.USER_CONSENT);
  }

  /**
   * Start download of a package using {@link FileDownloader}
   */
  private void startSingleFileDownload(UpdateInfo updateInfo) {
    // Enqueues the main binary (unless the scope is MODULE) and then each module as separate
    // downloads. Afterwards it marks the update DOWNLOADING with the API and metered flag used.
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();

    // Prepare for the download: what API to use for the download phase
    UseDownloaderApi api = resolveDownloadApi(updateInfo);

    // Constraints on the network to use:
    boolean allowMetered = isMeteredDownloadAllowed(snapshot);
    // Roaming is derived from the metered result, so a download that may not use metered networks
    // can never roam.
    boolean allowRoaming = isRoamingDownloadAllowed(snapshot, allowMetered);

    // Module-scoped updates have no main binary, so no main download id is written for them. Only
    // the module downloads are started.
    if (UpdateInstallerManager.getScope(updateInfo) != UpdateInfoContract.Scope.MODULE) {
      FileDownloader.DownloadConfig request = createDownloadRequest(updateInfo, api, allowMetered, allowRoaming);
      // Returning here leaves the update in its previous state with no download.
      // createDownloadRequest has already reported UPDATE_INVALID_DOWNLOAD_URI.
      if (request == null) {
        // The reason is logged in createDownloadRequest.
        return;
      }

      // Enqueue the download and start downloading
      long downloadId;
      try {
        // In restricted mode the version is failed with UPDATE_RESTRICTED_MODE. The method returns
        // before any module download or state change.
        downloadId = ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector)).enqueue(request);
      } catch (RestrictedModeException e) {
        DebugLogger.warn(TAG, "Cannot proceed with download in restricted mode.", e);
        UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
        installerManager.onInstallVersionFailed(updateInfo,
          "UPDATE_RESTRICTED_MODE",
          "Cannot proceed with download in restricted mode.");
        return;
      }

      // Write updateInfo to database
      updateInfo.newEditor().setDownloadId(downloadId).commit();
    }

    // Start module downloads.
    startModuleDownloads(updateInfo, api, allowMetered, allowRoaming);

    // The DOWNLOADING state is written after the enqueue calls. The completion handlers ignore
    // results for updates in any other state, so this write is what lets them act on results.
    updateInfo.newEditor()
      .setStateAndTs(UpdateState.DOWNLOADING,
        ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.mInjector)).now())
      .setDownloadApi(api)
      .setDownloadAllowMetered(allowMetered)
      .commit();
  }

  /**
   * Start downloads for the modules of the current update.
   */
  private void startModuleDownloads(
    UpdateInfo updateInfo, UseDownloaderApi api, boolean allowMetered, boolean allowRoaming) {
    // Create separate downloads for all modules.
    Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
    // Each module becomes its own download. Its extras carry both update_id and module_id so a
    // completion can be traced back to the module record.
    while (moduleIterator.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator.next();

      Extras extras = Extras.builder()
        .putLong("update_id", updateInfo.getUpdateId())
        .putLong("module_id", moduleInfo.getModuleId())
        .build();

      String fileName = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector))
        .getUpdateModuleFileName(updateInfo, moduleInfo);
      // The first argument is true only for the CATALYST API. Modules pass -1 as the size instead
      // of a release file size, and their URI comes from the module extras with a null default.
      FileDownloader.DownloadConfig request = new FileDownloader.DownloadConfig(
        api == UseDownloaderApi.CATALYST,
        moduleInfo.getExtras().getReleaseRemoteUri(null),
        fileName,
        -1L,
        allowMetered,
        allowRoaming,
        extras);

      long downloadId;
      try {
        downloadId = ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector))
          .enqueue(request);
      } catch (RestrictedModeException e) {
        DebugLogger.warn(TAG, "Cannot proceed with download in restricted mode.", e);
        UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
        installerManager.onInstallVersionFailed(updateInfo,
          "UPDATE_RESTRICTED_MODE",
          "Cannot proceed with download in restricted mode.");
        // Returning stops the loop. Modules enqueued before this one keep the download ids already
        // saved on their records.
        return;
      }

      // Each module record is saved right after its own enqueue, so ids stay paired with modules
      // in iteration order.
      moduleInfo.edit()
        .setDownloadId(downloadId)
        .setDownloadApi(api)
        .setDownloadAllowMetered(allowMetered)
        .save();
    }
  }

  /**
   * Start downloader using {@link MultiFileDownloader} class.
   */
  private void startMultiFileDownload(UpdateInfo updateInfo) {
    // Same preparation as the single-file path, but every config is collected into one
    // MultiFileDownloadConfig and started with a single call. One multi-file id then covers the
    // update and all its modules.
    DebugLogger.debug(TAG, "startMultiFileDownload()");
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();

    // Prepare for the download: what API to use for the download phase
    UseDownloaderApi api = resolveDownloadApi(updateInfo);

    // Constraints on the network to use:
    boolean allowMetered = isMeteredDownloadAllowed(snapshot);
    boolean allowRoaming = isRoamingDownloadAllowed(snapshot, allowMetered);

    ImmutableList.Builder<FileDownloader.DownloadConfig> filesBuilder = ImmutableList.builder();

    // The main binary is added first, and only for non-module scopes. Its config carries no
    // module_id, which onMultiFileDownloadComplete relies on to tell it apart.
    if (UpdateInstallerManager.getScope(updateInfo) != UpdateInfoContract.Scope.MODULE) {
      // Create the first download.
      FileDownloader.DownloadConfig request = createDownloadRequest(updateInfo, api, allowMetered, allowRoaming);
      // An invalid main URI aborts before anything is started. The error was already reported
      // inside createDownloadRequest.
      if (request == null) {
        // The reason is logged in createDownloadRequest.
        return;
      }
      filesBuilder.add(request);
    }

    // Create separate downloads for all modules.
    Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
    // Builds the module configs exactly as startModuleDownloads does, but adds them to the list
    // instead of enqueuing each one.
    while (moduleIterator.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator.next();
      Extras extras = Extras.builder()
        .putLong("update_id", updateInfo.getUpdateId())
        .putLong("module_id", moduleInfo.getModuleId())
        .build();

      String fileName = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector))
        .getUpdateModuleFileName(updateInfo, moduleInfo);
      FileDownloader.DownloadConfig request = new FileDownloader.DownloadConfig(
        api == UseDownloaderApi.CATALYST,
        moduleInfo.getExtras().getReleaseRemoteUri(null),
        fileName,
        -1L,
        allowMetered,
        allowRoaming,
        extras);
      filesBuilder.add(request);
    }

    // Extras of the multi-file download carry the update id.
    Extras extras = Extras.builder()
      .putLong("update_id", updateInfo.getUpdateId())
      .build();

    // Create and enqueue multifile download task
    MultiFileDownloadConfig multi = new MultiFileDownloadConfig(filesBuilder.build(), extras);

    // The id is boxed, and it is unboxed with longValue when stored on each record.
    Long multiFileDownloadId;
    try {
      MultiFileDownloader fileDownloader = ((MultiFileDownloader) ServiceLocator.getInstance(3, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, this.mInjector));
      // One call starts every collected file. A restricted-mode failure fails the whole version,
      // and no ids or state are written.
      multiFileDownloadId = fileDownloader.startDownload(multi);
    } catch (RestrictedModeException e) {
      DebugLogger.warn(TAG, "Cannot proceed with download in restricted mode.", e);
      UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
      installerManager.onInstallVersionFailed(updateInfo,
        "UPDATE_RESTRICTED_MODE",
        "Cannot proceed with download in restricted mode.");
      return;
    }

    // Store download id to the DB.
    Iterator<UpdateModuleInfo> moduleIterator2 = updateInfo.getEvents().iterator();
    // Every module record gets the same multi-file id plus the API and metered flag. The update
    // record follows with its own copy and the DOWNLOADING state. No single-file download id is
    // set on this path.
    while (moduleIterator2.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator2.next();
      moduleInfo.edit()
        .setMultifileDownloadId(multiFileDownloadId.longValue())
        .setDownloadApi(api)
        .setDownloadAllowMetered(allowMetered)
        .save();
    }
    // Write updateInfo to database
    updateInfo.newEditor()
      .setStateAndTs(UpdateState.DOWNLOADING,
        ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.mInjector)).now())
      .setMultifileDownloadId(multiFileDownloadId.longValue())
      .setDownloadApi(api)
      .setDownloadAllowMetered(allowMetered)
      .commit();
  }

  /**
   * Helper method that creates an {@link FileDownloader.DownloadConfig}
   * object for the main binary of an update described by {@code updateInfo}.
   *
   * @return the request object, or null if the download URI is missing.
   */
  private FileDownloader.DownloadConfig createDownloadRequest(UpdateInfo updateInfo,
    UseDownloaderApi api, boolean allowMetered, boolean allowRoaming) {
    // Picks the source for the main binary. A compressed download uses the compressed URL and a
    // name from buildDownloadFileName; otherwise the full release URI and the utils' update file
    // name are used. The chosen binary type is recorded before the config is returned.
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    String downloadUrl;
    String title;
    BinaryType binaryType;
    // The compressed variant wins whenever the snapshot has one, even if a full release URI is
    // also present.
    if (updateInfo.getSnapshot().hasCompressedDownload()) {
      // Compressed binary.
      downloadUrl = snapshot.getCompressedDownloadUrl();
      title = buildDownloadFileName(updateInfo);
      binaryType = BinaryType.COMPRESSED;
    } else {
      // Full APK.
      downloadUrl = snapshot.getReleaseRemoteUri(null);
      title = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector))
        .getUpdateFileName(updateInfo);
      binaryType = BinaryType.FULL;
    }

    // Verify that the download URI is present.
    if (StringUtils.isNullOrEmpty(downloadUrl)) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage("UPDATE_INVALID_DOWNLOAD_URI",
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(
          "Download uri wasn't specified. It's null or empty.", updateInfo));

      // A null or empty URL is both logged and reported as an error for the update. The null
      // return tells both callers to stop before starting any download.
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_INVALID_DOWNLOAD_URI",
        "Download uri wasn't specified. It's null or empty.");
      return null;
    }

    // The binary type is committed only after the URL passes the check, so it matches the URL
    // actually requested.
    updateInfo.newEditor()
      .setDownloadBinaryType(binaryType)
      .commit();

    // Update ID is carried along with the download.
    Extras extras = Extras.builder()
      .putLong("update_id", updateInfo.getUpdateId())
      .build();

    // The size passed is the release file size (0 when unknown) for both the compressed and the
    // full variant. The extras hold only update_id.
    return new FileDownloader.DownloadConfig(
      api == UseDownloaderApi.CATALYST,
      downloadUrl,
      title,
      snapshot.getReleaseFileSize(0L),
      allowMetered,
      allowRoaming,
      extras);
  }

  /**
   * A value already stored on the snapshot always wins. Otherwise the first matching rule decides.
   * For example, with the Android download provider disabled and Catalyst fallback enabled, even
   * the two SDK packages get CATALYST, because that rule is checked first. With the provider
   * enabled, a non-UPDATE flow for an ordinary package gets ANDROID.
   */
  private UseDownloaderApi resolveDownloadApi(UpdateInfo updateInfo) {
    // Check if API was explicitly set.
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    // The null default is what distinguishes an unset API from a stored one.
    UseDownloaderApi api = snapshot.getDownloadApi(
      (UseDownloaderApi) null);
    if (api == null) {
      // API wasn't set. Resolve it to something.
      // SDK packages are only downloaded via Android DownloadManager.
      String packageName = updateInfo.getPackageName();
      UpdateManagerUtils updateManagerUtils =
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector));

      // If Android DM is disabled, force usage of Catalyst downloader.
      if (updateManagerUtils.isPackageDisabled(
        "com.android.providers.downloads") &&
        ((ConnectivityChecker) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this.mInjector)).isCatalystFallbackEnabled()) {
        // Requires both conditions: the provider package is disabled and the connectivity checker
        // enables Catalyst fallback.
        api = UseDownloaderApi.CATALYST;
      } else if (SdkConstants.APP_MANAGER_PACKAGE.equals(packageName) ||
        SdkConstants.INSTALLER_PACKAGE.equals(packageName)) {
        // The app manager and installer packages themselves use ANDROID unless the fallback rule
        // above already applied.
        api = UseDownloaderApi.ANDROID;
      } else if (updateInfo.getFlow() != UpdateInfoContract.Flow.UPDATE) {
        api = UseDownloaderApi.ANDROID; //Installs are downloaded with Android DM
      } else if (updateInfo.getPolicy() == UpdateInfoContract.Policy.EXPLICIT_APPROVAL) {
        // Explicit-approval updates need both the general Catalyst switch and the
        // approvals-specific one. Either being off gives ANDROID.
        boolean canUseCatalyst =
            ((ConnectivityChecker) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this.mInjector)).isCatalystEnabled() && ((ConnectivityChecker) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this.mInjector)).isCatalystEnabledForApprovals();
        api = canUseCatalyst ? UseDownloaderApi.CATALYST : UseDownloaderApi.ANDROID;
      } else if (((ConnectivityChecker) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_CHECKER, this.mInjector)).isCatalystEnabled()){
        api = UseDownloaderApi.CATALYST; //Updates are downloaded with Catalyst
      } else {
        api = UseDownloaderApi.ANDROID;
      }
    }
    return api;
  }

  /**
   * Returns true only when every condition holds: UPDATE flow, not one of the two SDK packages,
   * not explicit approval, the appmanager_use_multifile_downloader flag is on, and the update has
   * at least one module.
   */
  private boolean shouldUseMultiFileDownloader(UpdateInfo updateInfo) {
    if (updateInfo.getFlow() != UpdateInfoContract.Flow.UPDATE) {
      return false;
    }
    // SDK packages never use the multi-file downloader.
    if (updateInfo.getPackageName().equals(SdkConstants.APP_MANAGER_PACKAGE) ||
      updateInfo.getPackageName().equals(SdkConstants.INSTALLER_PACKAGE)) {
      return false;
    }
    // Updates that need explicit approval don't use it either.
    if (updateInfo.getPolicy() == UpdateInfoContract.Policy.EXPLICIT_APPROVAL) {
      return false;
    }

    // Checked after the cheaper update checks, so the flag is read only for eligible updates.
    if (!((FeatureFlags) ServiceLocator.getInstance(4, BindingIds.BindingKeys.FEATURE_FLAGS, this.mInjector)).isEnabled("appmanager_use_multifile_downloader")) {
      // Feature is disabled.
      return false;
    }

    // An update with no modules uses the single-file path even when the flag is on.
    if (updateInfo.getEvents().size() > 0) {
      // This is an update for module(s).
      return true;
    }

    return false;
  }

  /**
   * Helper method that determines whether it is allowed to download the payload
   * over the metered network.
   * @param snapshot the update snapshot
   * @return true if the download is allowed over the metered network
   */
  private boolean isMeteredDownloadAllowed(UpdateInfoSnapshot snapshot) {
    // A stored value takes precedence over the release network. That value may come from an
    // earlier start or from updateNetworkUsageRestrictions.
    if (snapshot.containsKey("download_allow_metered")) {
      return snapshot.getDownloadAllowMetered();
    }

    // Otherwise the allowed download networks decide.
    DownloadNetworks network = snapshot.getReleaseNetwork();
    // MOBILE or ALL allow metered use. Any other value, including null, yields false.
    return (network == DownloadNetworks.MOBILE) || (network == DownloadNetworks.ALL);
  }

  /**
   * Helper method that determines whether it is allowed to download the payload
   * over the roaming network. Update can only be
   * downloaded over roaming if also allowed in the metered state. User-initiated
   * updates are allowed on roaming, others need the
   * appmanager_allow_roaming_updates gatekeeper.
   *
   * @param snapshot the update snapshot
   * @param allowMetered the results of isMeteredDownloadAllowed()
   * @return true if the download is allowed over the roaming network
   */
  private boolean isRoamingDownloadAllowed(UpdateInfoSnapshot snapshot, boolean allowMetered) {
    if (!allowMetered) {
      return false;
    }

    if (snapshot.getPolicy() == Policy.USER_INITIATED) {
      // User-initiated updates are always allowed on the roaming network.
      return true;
    }

    // Reached only when metered use is allowed and the policy is not USER_INITIATED. For example,
    // an EXPLICIT_APPROVAL update with metered allowed roams only if
    // appmanager_allow_roaming_updates is enabled.
    return ((FeatureFlags) ServiceLocator.getInstance(4, BindingIds.BindingKeys.FEATURE_FLAGS, this.mInjector))
      .isEnabled("appmanager_allow_roaming_updates");
  }

  /**
   * Handles the main single-file download. The status, reason and sizes are persisted before
   * branching, so a failure is also recorded. Failures go to UpdateManager.reportError: FAILED
   * adds the storage state; any other non-success status is treated as an invalid state; a missing
   * local URI is its own error. On success the local path is stored and the readiness check runs.
   */
  protected void onDownloadComplete(final UpdateInfo updateInfo, DownloadInfo downloadInfo) {
    DebugLogger.debug(TAG, "onDownloadComplete: %s", updateInfo);

    // Update should be in downloading state
    if (updateInfo.getState() != UpdateState.DOWNLOADING) {
      DebugLogger.debug(TAG,
        "onDownloadComplete(): Skipped. Update %d changed its state to \"%s\".",
        updateInfo.getUpdateId(), updateInfo.getState());
      return;
    }

    // Update the download state
    updateInfo.newEditor()
      .setDownloadStatus(downloadInfo.status.asInt())
      .setDownloadReason(downloadInfo.reason.asInt())
      .setDownloadTotalSize(downloadInfo.totalSize)
      .setDownloadCurrentSize(downloadInfo.currentSize)
      .commit();

    if (downloadInfo.status == DownloadStatus.STATUS_FAILED) {
      // The storage state of the downloader's directory goes into the message to help tell storage
      // problems apart from network ones.
      String storageStatus = Environment.getStorageState(
        ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector)).getDownloadDirectory());
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Download failed: status = %s, reason = %s, storageState = %s", downloadInfo.status.name(), downloadInfo.reason.name(), storageStatus);
      DebugLogger.error(TAG, errorMessage);
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_DOWNLOAD_FAILED", errorMessage);
      return;
    }

    // Any status other than FAILED and SUCCESSFUL, such as STATUS_UNKNOWN, is reported as an error
    // rather than waited on.
    if (downloadInfo.status != DownloadStatus.STATUS_SUCCESSFUL){
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Unexpected download state: state=%s, reason=%s", downloadInfo.status.name(), downloadInfo.reason.name());
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_DOWNLOAD_INVALID_STATE", errorMessage);
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_DOWNLOAD_INVALID_STATE", errorMessage);
      return;
    }

    File localFile;
    // A successful status without a local URI still fails the update, because post-processing
    // needs a file path.
    if (!downloadInfo.localUri.isPresent()) {
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Local file uri is not present. Download: %s", downloadInfo);
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_INVALID_DOWNLOADED_FILE_URI",
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(errorMessage, updateInfo));
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_INVALID_DOWNLOADED_FILE_URI", errorMessage);
      return;
    } else {
      // Only the URI's path component is used, and its absolute form is stored as the local file.
      Uri localUri = Uri.parse(downloadInfo.localUri.get());
      localFile = new File(localUri.getPath());
    }

    // Set the downloaded file local paths.
    updateInfo.newEditor().setDownloadLocalFile(localFile.getAbsolutePath())
        .setDownloadLocalFile(localFile.getAbsolutePath()).commit();

    // Maybe all binaries were downloaded. Move to post-processing then.
    maybeMoveToPostProcessing(updateInfo);
  }

  /**
   * Method that gets called when a single module download completes.
   */
  protected void onModuleDownloadComplete(
    UpdateInfo updateInfo, UpdateModuleInfo moduleInfo, DownloadInfo downloadInfo) {
    // Mirrors onDownloadComplete for one module, with two differences. Only the status and reason
    // are saved on the module, not sizes. Failures go to
    // UpdateInstallerManager.onInstallVersionFailed rather than UpdateManager.reportError. Because
    // the readiness check reads persisted statuses, the main binary and modules may finish in any
    // order, and only the last success triggers post-processing.
    DebugLogger.debug(TAG, "onModuleDownloadComplete: update=%s, module=%s",
      updateInfo.getUpdateId(), moduleInfo.getModuleId());

    // Update should be in downloading state
    if (updateInfo.getState() != UpdateState.DOWNLOADING) {
      DebugLogger.debug(TAG,
        "onModuleDownloadComplete(): Skipped. Update %d changed its state to \"%s\".",
        updateInfo.getUpdateId(), updateInfo.getState());
      return;
    }

    // Update the module download state
    moduleInfo.edit()
      .setDownloadStatus(downloadInfo.status.asInt())
      .setDownloadReason(downloadInfo.reason.asInt())
      .save();

    // Saved before this check, so the module's FAILED status stays on record after the version is
    // failed.
    if (downloadInfo.status == DownloadStatus.STATUS_FAILED) {
      String storageStatus = Environment.getStorageState(
        ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector)).getDownloadDirectory());
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Module download failed: status = %s, reason = %s, storageState = %s", downloadInfo.status.name(), downloadInfo.reason.name(), storageStatus);
      DebugLogger.error(TAG, errorMessage);
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_DOWNLOAD_MODULE_FAILED",
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(errorMessage, updateInfo, moduleInfo));
      UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
      installerManager.onInstallVersionFailed(
        updateInfo, "UPDATE_DOWNLOAD_MODULE_FAILED", errorMessage);
      return;
    }

    // A non-final or unknown module status fails the version with
    // UPDATE_DOWNLOAD_MODULE_INVALID_STATE.
    if (downloadInfo.status != DownloadStatus.STATUS_SUCCESSFUL){
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Unexpected download state: state=%s, reason=%s", downloadInfo.status.name(), downloadInfo.reason.name());
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_DOWNLOAD_MODULE_INVALID_STATE", errorMessage);
      UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
      installerManager.onInstallVersionFailed(updateInfo, "UPDATE_DOWNLOAD_MODULE_INVALID_STATE", errorMessage);
      return;
    }

    File localFile;
    // The message goes through describeUpdate for the update only, not the module.
    if (!downloadInfo.localUri.isPresent()) {
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Local file uri is not present. Download: %s", downloadInfo);
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_INVALID_DOWNLOADED_FILE_URI",
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(errorMessage, updateInfo));
      UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
      installerManager.onInstallVersionFailed(
        updateInfo, "UPDATE_INVALID_DOWNLOADED_FILE_URI", errorMessage);
      return;
    } else {
      Uri localUri = Uri.parse(downloadInfo.localUri.get());
      localFile = new File(localUri.getPath());
    }

    // Set the downloaded file local paths.
    moduleInfo.edit()
      .setDownloadLocalFile(localFile.getAbsolutePath())
      .setDownloadLocalFile(localFile.getAbsolutePath())
      .save();

    // Maybe all binaries were downloaded. Move to post-processing then.
    maybeMoveToPostProcessing(updateInfo);
  }

  /**
   * Method that gets called when all downloads in a multi-file download complete.
   */
  protected void onMultiFileDownloadComplete(final UpdateInfo updateInfo, MultiFileDownloadInfo multiInfo) {
    // Handles one completion for the whole batch. The aggregate status and reason are copied onto
    // the update and every module first, so maybeMoveToPostProcessing sees module statuses even
    // though there are no per-module callbacks. A failed or unexpected aggregate status fails
    // fast. Otherwise each file's path is routed to the main record or its module by the module_id
    // extra.
    DebugLogger.debug(TAG, "onMultiFileDownloadComplete(): %s", updateInfo);

    // Update should be in downloading state
    if (updateInfo.getState() != UpdateState.DOWNLOADING) {
      DebugLogger.debug(TAG,
        "onMultiFileDownloadComplete(): Skipped. Update %d changed its state to \"%s\".",
        updateInfo.getUpdateId(), updateInfo.getState());
      return;
    }

    // Update total download state.
    updateInfo.newEditor()
      .setDownloadStatus(multiInfo.status.asInt())
      .setDownloadReason(multiInfo.reason.asInt())
      .setDownloadTotalSize(multiInfo.totalSize)
      .setDownloadCurrentSize(multiInfo.currentSize)
      .commit();

    // Update state of every module that was downloaded in this batch.
    Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
    // Every module receives the aggregate status, whether or not its own file had problems.
    while (moduleIterator.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator.next();
      moduleInfo.edit()
        .setDownloadStatus(multiInfo.status.asInt())
        .setDownloadReason(multiInfo.reason.asInt())
        .save();
    }

    // If total download failed fast-fail without checking actual downloads.
    if (multiInfo.status == DownloadStatus.STATUS_FAILED) {
      // Fails the update without looking at individual downloads, because the aggregate already
      // reports failure.
      String storageStatus = Environment.getStorageState(
        ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.mInjector)).getDownloadDirectory());
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "MultiFile Download failed: status = %s, reason = %s, storageState = %s", multiInfo.status.name(), multiInfo.reason.name(), storageStatus);
      DebugLogger.error(TAG, errorMessage);
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_DOWNLOAD_FAILED", errorMessage);
      return;
    }

    // If total download is in the unexpected state fast-fail without checking actual downloads.
    if (multiInfo.status != DownloadStatus.STATUS_SUCCESSFUL){
      String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
        "Unexpected download state: state=%s, reason=%s", multiInfo.status.name(), multiInfo.reason.name());
      ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
        "UPDATE_DOWNLOAD_INVALID_STATE", errorMessage);
      UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
      updateManager.reportError(updateInfo, "UPDATE_DOWNLOAD_INVALID_STATE", errorMessage);
      return;
    }

    // Process individual downloads.
    Iterator<DownloadInfo> downloadIterator = multiInfo.downloadInfos.iterator();
    // Any download missing its local URI fails the whole update. Paths already stored for earlier
    // entries in the loop remain.
    while (downloadIterator.hasNext()) {
      DownloadInfo downloadInfo = downloadIterator.next();

      // Verify that file was downloaded.
      File localFile;
      if (!downloadInfo.localUri.isPresent()) {
        // If one of the individual download is not present fail the whole update.
        String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
          "Local file uri is not present. Download: %s", downloadInfo);
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage(
          "UPDATE_INVALID_DOWNLOADED_FILE_URI",
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(errorMessage, updateInfo));
        UpdateManager updateManager = ((UpdateManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_MANAGER, this.mInjector));
        updateManager.reportError(updateInfo, "UPDATE_INVALID_DOWNLOADED_FILE_URI", errorMessage);
        return;
      } else {
        Uri localUri = Uri.parse(downloadInfo.localUri.get());
        localFile = new File(localUri.getPath());
      }

      // Only the main-binary config lacks module_id, so the -1 default marks the main binary.
      // Module configs always carry their id.
      Long moduleId = downloadInfo.extras.getLong(
          "module_id", -1L);
      if(moduleId.longValue() == -1L) {
       updateInfo.newEditor().setDownloadLocalFile(localFile.getAbsolutePath())
           .setDownloadLocalFile(localFile.getAbsolutePath())
           .commit();
      } else {
        // A module_id not found among the update's modules fails the version with
        // UPDATE_INVALID_MODULE_ID and stops processing the remaining files.
        UpdateModuleInfo moduleInfo = findModuleById(updateInfo, moduleId);
        if (moduleInfo == null) {
          String errorMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).formatMessage(
              "No such module id: %d:%d", updateInfo.getUpdateId(), moduleId);
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage("UPDATE_INVALID_MODULE_ID",
              ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).describeUpdate(
                  errorMessage, updateInfo));
          UpdateInstallerManager installerManager = ((UpdateInstallerManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.mInjector));
          installerManager.onInstallVersionFailed(updateInfo, "UPDATE_INVALID_MODULE_ID", errorMessage);
          return;
        }
        moduleInfo.edit()
            .setDownloadLocalFile(localFile.getAbsolutePath())
            .setDownloadLocalFile(localFile.getAbsolutePath())
            .save();
      }
    }

    // Maybe all binaries were downloaded. Move to post-processing then.
    maybeMoveToPostProcessing(updateInfo);
  }

  /**
   * Linear scan over the update's modules that returns the first one whose id matches, or null
   * when none does.
   */
  private UpdateModuleInfo findModuleById(UpdateInfo updateInfo, Long moduleId) {
    Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
    while (moduleIterator.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator.next();
      if (moduleInfo.getModuleId() == moduleId.longValue()) {
        return moduleInfo;
      }
    }
    return null;
  }

  /**
   * Readiness gate run after each completion. Persisted statuses are read with STATUS_UNKNOWN as
   * the default, so a binary that never reported counts as not ready. For example, with a main
   * binary and two modules, a main success returns early on the first unfinished module; only
   * after both modules succeed does processing start.
   */
  void maybeMoveToPostProcessing(UpdateInfo updateInfo) {
    // Module-scoped updates have no main binary to check.
    if (UpdateInstallerManager.getScope(updateInfo) != UpdateInfoContract.Scope.MODULE) {
      // Download might not be finished.
      if (updateInfo.getSnapshot().getDownloadStatus(
          DownloadStatus.STATUS_UNKNOWN.asInt())
          != DownloadStatus.STATUS_SUCCESSFUL.asInt()) {
        DebugLogger.debug(TAG,
            "maybeMoveToPostProcessing(): update=%d, not ready.",
            updateInfo.getUpdateId());
        return;
      }

      // A successful main binary without a stored path is logged and stops here. No
      // post-processing starts and no error is reported.
      if (updateInfo.getSnapshot().getDownloadLocalFile(null) == null) {
        ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.mInjector)).logMessage("UPDATE_INVALID_DOWNLOADED_FILE_URI",
            "Update %d doesn't contain local file path",
            updateInfo.getUpdateId());
        return;
      }
    }

    // Module download might not be finished.
    Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
    // Returns on the first module not marked successful. Module local paths are not checked here.
    while (moduleIterator.hasNext()) {
      UpdateModuleInfo moduleInfo = moduleIterator.next();
      if (moduleInfo.getExtras().getDownloadStatus(
          DownloadStatus.STATUS_UNKNOWN.asInt())
          != DownloadStatus.STATUS_SUCCESSFUL.asInt()) {
        DebugLogger.debug(TAG,
            "maybeMoveToPostProcessing(): update=%d, module=%d, module not ready.",
            updateInfo.getUpdateId(), moduleInfo.getModuleId());
        return;
      }
    }

    DebugLogger.debug(TAG,
        "maybeMoveToPostProcessing(): update=%d, all binaries ready.",
        updateInfo.getUpdateId());

    // If all binaries are ready kick off post-processing.
    PostDownloadProcessor processor = ((PostDownloadProcessor) ServiceLocator.getInstance(8, BindingIds.BindingKeys.POST_DOWNLOAD_PROCESSOR, this.mInjector));
    // Reached only when every expected binary reads as successful.
    processor.startPostDownloadProcessing(updateInfo);
  }

  /**
   * A mismatched state is only logged. The update still goes through startDownload, whose own
   * final-state and queue checks apply.
   */
  void resumeQueuedDownload(UpdateInfo updateInfo) {
    DebugLogger.debug(TAG, "resumeQueuedDownload(): %s", updateInfo);
    if (updateInfo.getState() != UpdateState.QUEUED_DOWNLOAD) {
      DebugLogger.debug(TAG, "Next queued download wasn't in the queued download state");
    }
    startDownload(updateInfo);
  }

  /**
   * Build the file name used for compressed downloads.
   */
  private String buildDownloadFileName(UpdateInfo updateInfo) {
    // Example: update id 42, package p and revision 7 give getSafeFileName("42", "p", "7"), then
    // ".apk", then getSafeFileName of the compression algorithm.
    return ((SafeFileNameUtil) ServiceLocator.getInstance(6, BindingIds.BindingKeys.SAFE_FILE_NAME_UTIL, this.mInjector)).getSafeFileName(
        String.valueOf(updateInfo.getUpdateId()),
        updateInfo.getPackageName(),
        String.valueOf(updateInfo.getRevision()))
      + ".apk"
      + ((SafeFileNameUtil) ServiceLocator.getInstance(6, BindingIds.BindingKeys.SAFE_FILE_NAME_UTIL, this.mInjector)).getSafeFileName(
        updateInfo.getSnapshot().getCompressedAlgorithm());
  }

  /**
   * Remove the multi-file download of the update from the downloader.
   */
  protected void onInstallVersionCleanupForMultiFileDownloads(UpdateInfo updateInfo) {
    // -1 is the default when no multi-file id was recorded. Single-file and prefetched updates
    // therefore trigger no removal.
    DebugLogger.debug(TAG, "onInstallVersionCleanupForMultiFileDownloads()");
    Long multifileDownloadId =
      updateInfo.getSnapshot().getMultifileDownloadId(-1L);
    if (multifileDownloadId.longValue() != -1L) {
      ((MultiFileDownloader) ServiceLocator.getInstance(3, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, this.mInjector)).remove(multifileDownloadId.longValue());
    }
  }

  /**
   * Volatile so the null check outside the lock sees a fully published instance.
   */
  private static volatile UpdateDownloadManager sInstance = null;

  /**
   * Double-checked lazy creation. An instance is built only when PooledInjectionContext.obtain
   * returns non-null. Otherwise the current value is returned, which may still be null.
   */
  public static final UpdateDownloadManager getInstance(InjectionContext injector, Object obj) {
    if (sInstance == null) {
      synchronized(UpdateDownloadManager.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(sInstance, injector);

        if (pooledContext != null) {
          try {
            // The scoped injector becomes the new instance's parent context. The pooled context is
            // released in finally even if construction throws.
            InjectionContext scopedInjector = injector.getScopedInjector();
            sInstance = new UpdateDownloadManager(scopedInjector);
          } finally {
            pooledContext.release();
          }
        }
      }
    }

    return sInstance;
  }
}
