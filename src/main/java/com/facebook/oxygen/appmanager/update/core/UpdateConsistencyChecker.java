/*
 * Scans stored update records and repairs or retires those whose recorded state no longer matches
 * the device, the downloaders, the approval queue or the clock. The entry points
 * checkConsistencyOnce, checkAllConsistency and checkConsistencyForPackage pass each record
 * through checkUpdateSafely into verifyUpdate. verifyUpdate runs its state-specific checks in a
 * fixed order and finishes with the age test from isExpired. Collaborators are looked up on demand
 * through ServiceLocator with the injector field, and a mismatch is handed to the installer,
 * download, install-scheduling or delete-queue components, or removed from the store. Apart from
 * the injector, the only mutable state is the consistencyChecked flag.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.update.analytics.DownloadQueueAnalyticsLogger.DownloadQueueEvents.EventType;
import com.facebook.oxygen.appmanager.update.analytics.UpdateConsistencyCheckLogger;
import com.facebook.oxygen.appmanager.update.approval.UpdateApprovalManager;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo.UpdateInfoSnapshot;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.queue.DownloadQueueManager;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

/**
 * UpdateConsistencyChecker verifies that there are no stuck/inconsistent updates in the different
 * stages of the update flow.
 */
public class UpdateConsistencyChecker {

  /**
   * volatile, so that a thread passing the unlocked null check in getInstance sees a fully
   * constructed object once another thread has published it.
   */
  private static volatile UpdateConsistencyChecker instance;
  /**
   * A child InjectionContext built in the constructor; every ServiceLocator lookup in this class
   * resolves against it.
   */
  private InjectionContext injector;
  private static final Class<?> logClass = UpdateConsistencyChecker.class;
  /**
   * Also used as the requeue threshold for QUEUED_INSTALL and QUEUED_DELETE. It is shorter than
   * QUEUED_EXPIRE_MS, so a record queued for 30 hours (108,000,000 ms > 86,400,000) is restarted
   * rather than failed.
   */
  private static final long QUEUED_INSTALL_TIMEOUT_MS = 24 * 60 * 60 * 1000; //1 day
  private static final long QUEUED_EXPIRE_MS = 48 * 60 * 60 * 1000; //2 days
  /**
   * These products are computed in int before being widened to long. 864,000,000 fits, but any
   * value past about 24.8 days would overflow int.
   */
  private static final long QUEUED_DOWNLOAD_TIMEOUT_MS = 10 * 24 * 60 * 60 * 1000; //10 days
  private static final long DOWNLOADING_EXPIRE_MS = 3 * 24 * 60 * 60 * 1000; //3 days
  /**
   * Applies to non-self updates in NEW. isExpired gives self updates in NEW a zero timeout
   * instead.
   */
  private static final long NEW_TIMEOUT_MS = 60 * 1000; //1 minute
  private static final long NEW_DELETE_TIMEOUT_MS = 5 * 60 * 1000; //5 minutes
  private static final long VERIFY_TIMEOUT_MS = 3 * 60 * 1000; //3 minutes
  private static final long VERIFY_DEFAULT_TIMEOUT_MS = 15 * 60 * 1000; //15 minutes
  /**
   * 1,209,600,000 ms, measured from a download's lastModified rather than from the state
   * timestamp.
   */
  private static final long DOWNLOAD_STALE_TIMEOUT_MS = 14 * 24 * 60 * 60 * 1000; //14 days
  private static final long FAILED_EXPIRE_MS = 24 * 60 * 60 * 1000; //1 day
  /**
   * Used for final states whose snapshot reports an abort after install. Other final records stay
   * for FAILED_EXPIRE_MS.
   */
  private static final long EXPIRE_ABORTED_AFTER_INSTALL_MS = 15 * 60 * 1000; //15 minutes
  private static final long POST_PROCESSING_STUCK_TIMEOUT_MS = 15 * 60 * 1000; //15 minutes
  private static final long INSTALLING_EXPIRE_MS = 15 * 60 * 1000; //15 minutes
  private static final long INSTALLING_MDEX_UPDATE_EXPIRE_MS = 30 * 60 * 1000; //30 minutes
  /**
   * Fallback for a state with no case in isExpired, applied after an error report.
   */
  private static final long DEFAULT_EXPIRE_MS = 7 * 24 * 60 * 60 * 1000; //7 days

  /**
   * Set before the scan runs, so a scan that throws is not repeated by later checkConsistencyOnce
   * calls. It is a plain field with no locking.
   */
  private boolean consistencyChecked;

  public static final UpdateConsistencyChecker getInstance(
      InjectionContext injectionContext,
      Object appComponent) {
    if (instance == null) {
      synchronized (UpdateConsistencyChecker.class) {
        // Construction happens only when obtain returns a context, so this method can still return
        // null.
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext
            .obtain(instance, injectionContext);
        if (pooledInjectionContext != null) {
          try {
            // The caller's context is swapped for its injector, which becomes the parent of the
            // child context built in the constructor.
            injectionContext = injectionContext.getInjector();
            instance = new UpdateConsistencyChecker(
                injectionContext);
          } finally {
            // Released in finally so the pooled context is given back even if construction throws.
            pooledInjectionContext.release();
          }
        }
      }
    }

    return instance;
  }

  public UpdateConsistencyChecker(
      InjectionContext injectionContext) {
    // Every lookup goes through this child context, so bindings resolve relative to the injector
    // passed in.
    this.injector = new InjectionContext(
        16,
        injectionContext);
  }

  /**
   * Chooses a timeout for the current state and compares stateTs plus that timeout against the
   * clock. For example, a DOWNLOADING record entered at 1,000,000 gets 259,200,000 and expires
   * only once now exceeds 260,200,000. Self updates get the shorter timeout for VERIFYING,
   * DELETING and INSTALLING.
   */
  private boolean isExpired(UpdateInfo updateInfo) {
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    UpdateState state = updateInfo.getState();
    boolean selfUpdate = updateInfo.isSelfUpdate();
    long timeout;

    switch (state) {
      case NEW:
        timeout = selfUpdate ? 0 : NEW_TIMEOUT_MS;
        break;
      case QUEUED_DOWNLOAD:
        timeout = QUEUED_DOWNLOAD_TIMEOUT_MS;
        break;
      case DOWNLOADING:
      case WAITING_APPROVAL:
        timeout = DOWNLOADING_EXPIRE_MS;
        break;
      case POST_DOWNLOAD_PROCESSING:
        timeout = POST_PROCESSING_STUCK_TIMEOUT_MS;
        break;
      case VERIFYING:
        timeout = selfUpdate ? VERIFY_TIMEOUT_MS : VERIFY_DEFAULT_TIMEOUT_MS;
        break;
      case QUEUED_INSTALL:
        timeout = QUEUED_EXPIRE_MS;
        break;
      case QUEUED_DELETE:
        timeout = QUEUED_EXPIRE_MS;
        break;
      case DELETING:
        timeout = selfUpdate ? NEW_TIMEOUT_MS : NEW_DELETE_TIMEOUT_MS;
        break;
      case INSTALLING:
        timeout = selfUpdate ? INSTALLING_EXPIRE_MS : INSTALLING_MDEX_UPDATE_EXPIRE_MS;
        break;
      case SUCCESS:
      case CANCELED:
      case FAILED:
        // verifyUpdate removes final records from the store once this window passes.
        // Aborted-after-install records go after 15 minutes, the others after one day.
        timeout = snapshot.isAbortedAfterInstall() ? EXPIRE_ABORTED_AFTER_INSTALL_MS : FAILED_EXPIRE_MS;
        break;
      default:
        // An unlisted state is reported and falls back to seven days rather than never expiring.
        ErrorLogger errorLogger = (ErrorLogger) ServiceLocator.getInstance(10, BindingIds.BindingKeys.ERROR_LOGGER, injector);
        errorLogger.reportError("UPDATE_STATE_HAS_NO_EXPIRATION", "No expiration for state: " + state);
        timeout = DEFAULT_EXPIRE_MS;
    }

    // Only a self update in NEW reaches zero. That case returns before the clock is read, so the
    // state timestamp is irrelevant.
    if (timeout == 0) { // means we need expire right away
      return true;
    }

    Clock clock = (Clock) ServiceLocator.getInstance(7, BindingIds.BindingKeys.CLOCK_ID, injector);
    long expiry = snapshot.getStateTs() + timeout;
    long now = clock.now();

    // The comparison is strict: at now equal to expiry the record is not yet expired.
    return expiry < now;
  }

  /**
   * Only the first call scans. Later calls do nothing, even if records have changed since.
   */
  public void checkConsistencyOnce() {
    if (!consistencyChecked) {
      consistencyChecked = true;
      checkAllConsistency();
    }
  }

  public void checkAllConsistency() {
    DebugLogger.debug(logClass, "checkConsistency()");

    UpdateInfoStore infoStore = (UpdateInfoStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
    // Each record goes through checkUpdateSafely, so an exception on one record does not stop the
    // loop over the rest.
    Iterator<UpdateInfo> infoIterator = infoStore.getAll().iterator();

    while (infoIterator.hasNext()) {
      UpdateInfo updateInfo = infoIterator.next();
      checkUpdateSafely(updateInfo);
    }
  }

  public void checkConsistencyForPackage(String packageName) {
    DebugLogger.debug(logClass, "checkConsistency(): %s", packageName);

    UpdateInfoStore infoStore = (UpdateInfoStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
    // Same per-record handling as checkAllConsistency, limited to the records findByName returns
    // for this package.
    Iterable<UpdateInfo> infoList = infoStore.findByName(packageName);

    for (UpdateInfo updateInfo : infoList) {
      checkUpdateSafely(updateInfo);
    }
  }

  /**
   * Handles failure in escalating steps: verify the record; if that throws, log and fail the
   * update; if failing throws, remove the record from the store; if removal throws, only log.
   * Every exception path returns false. Catching Throwable also covers Errors thrown by
   * collaborators.
   */
  public boolean checkUpdateSafely(UpdateInfo updateInfo) {
    DebugLogger.verbose(logClass, "checkConsistency(): %s", updateInfo);
    try {
      return verifyUpdate(updateInfo);
    } catch (Throwable ex) {
      UpdateManagerUtils updateManagerUtils = (UpdateManagerUtils) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector);
      updateManagerUtils.logError("UPDATE_CONSISTENCY_CHECK_FAILED", ex, "Consistency check failed.");
      try {
        failUpdate(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Consistency check exception. " + ex);
        return false;
      } catch (Throwable ex2) {
        updateManagerUtils.logError("UPDATE_CONSISTENCY_CHECK_FAILED", ex2, "Unable to fail the update.");
        try {
          UpdateInfoStore infoStore = (UpdateInfoStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
          infoStore.remove(updateInfo.getUpdateId());
          return false;
        } catch (Throwable ex3) {
          updateManagerUtils.logError("UPDATE_CONSISTENCY_CHECK_FAILED", ex3, "Unable to delete the update.");
          return false;
        }
      }
    }
  }

  /**
   * @return true if the update is in a consistent state
   */
  boolean verifyUpdate(UpdateInfo updateInfo) {
    // Expiry is computed from the state at entry, before any handler below can move the record.
    // The checks run in order, and most branches return once they act. A record that passes its
    // state-specific checks, or whose helper returns null, falls through to the expiry step at the
    // end.
    boolean isExpired = isExpired(updateInfo);
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    UpdateState state = updateInfo.getState();
    Flow flow = updateInfo.getFlow();
    boolean hasSelfUpdate = updateInfo.isSelfUpdate();

    // An UPDATE that is still in progress needs the target package installed. First-party packages
    // are looked up with INCLUDE_ALL. Other packages exclude preloaded stubs, so for them a
    // stub-only install counts as not installed.
    if (flow == UpdateInfoContract.Flow.UPDATE && !state.isFinal()) {
      String packageName = updateInfo.getPackageName();

      PackageEnumerator.PackageFilter packageFilter = PackageEnumerator.PackageFilter.EXCLUDE_PRELOADED_STUBS;
      FirstPartyDetector detector = (FirstPartyDetector) ServiceLocator.getInstance(0, BindingIds.BindingKeys.FIRST_PARTY_DETECTOR, injector);
      if (detector.isFirstPartyPackage(packageName)) {
        packageFilter = PackageEnumerator.PackageFilter.INCLUDE_ALL;
      }
      PackageEnumerator packageEnumerator = (PackageEnumerator) ServiceLocator.getInstance(1, BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injector);
      if (!packageEnumerator.getFilteredPackageInfo(packageName, packageFilter, 0).isPresent()) {
        DebugLogger.verbose(logClass, "Consistency check. Update for a non-installed package %s, %s", packageName, updateInfo);
        failUpdate(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", ((UpdateManagerUtils) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).formatMessage("Updating non-installed package: %s.", packageName));
        return false;
      }
    }

    // A self update in NEW is failed here directly. It would also be expired immediately, but this
    // catches it before any other check.
    if (state == UpdateState.NEW && hasSelfUpdate) {
      DebugLogger.verbose(logClass, "Consistency check. Update stuck in %s state: %s", state, updateInfo);
      failUpdate(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Stuck in NEW state.");
      return false;
    }

    // The multifile decision rests on whether the snapshot holds a multifile id. downloadId is
    // read from the plain download id and is -1 when none is stored.
    boolean isMultiFileDownload = hasDownloadId(snapshot);
    long downloadId = snapshot.getDownloadId(-1);
    // A QUEUED_DOWNLOAD record that already has a download id has started downloading while still
    // queued. A finished download (successful or failed) is passed on as complete and the record
    // counts as consistent; otherwise it is logged as INCONSISTENT and failed.
    if (state == UpdateState.QUEUED_DOWNLOAD && downloadId != -1) {
      if (isMultiFileDownload) {
        MultiFileDownloader multiFileDownloader = (MultiFileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injector);
        MultiFileDownloadInfo multiDownloadInfo = multiFileDownloader.getMultiFileDownload(downloadId);
        // Both STATUS_SUCCESSFUL and STATUS_FAILED count as finished, so the completion handler
        // also receives failed downloads.
        if (this.isMultiFileDownloadFinished(multiDownloadInfo)) {
          DebugLogger.verbose(
              logClass,
              "Consistency Check. Queued multifile download has completed download: %s",
              updateInfo);
          UpdateDownloadManager updateDownloadManager = (UpdateDownloadManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector);
          updateDownloadManager.onMultiFileDownloadComplete(updateInfo, multiDownloadInfo);
          return true;
        }

        DebugLogger.verbose(
            logClass,
            "Consistency check. Queued multifile download has a multifile download id: %d",
            downloadId);

        DownloadQueueManager downloadQueueManager = (DownloadQueueManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.DOWNLOAD_QUEUE_MANAGER, injector);
        downloadQueueManager.logEvent(EventType.INCONSISTENT, updateInfo);

        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onInstallVersionFailed(
            updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED",
            "Queued multifile download has started download");
        return false;
      } else {
        FileDownloader fileDownloader = (FileDownloader) ServiceLocator.getInstance(5, BindingIds.BindingKeys.FILE_DOWNLOADER, injector);
        Optional<DownloadInfo> downloadInfo = fileDownloader.getDownloadInfo(downloadId);
        // An absent download info skips straight to the inconsistent path below, the same as an
        // unfinished download.
        if (downloadInfo.isPresent()) {
          DownloadInfo info = downloadInfo.get();
          if (isDownloadFinished(info)) {
            DebugLogger.verbose(logClass, "Consistency Check. Queued download has completed download: %s", updateInfo);
            UpdateDownloadManager updateDownloadManager = (UpdateDownloadManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector);
            updateDownloadManager.onDownloadComplete(updateInfo, info);
            return true;
          }
        }

        DebugLogger.verbose(logClass, "Consistency check. Queued download has a download id: %d", downloadId);
        DownloadQueueManager downloadQueueManager = (DownloadQueueManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.DOWNLOAD_QUEUE_MANAGER, injector);
        downloadQueueManager.logEvent(EventType.INCONSISTENT, updateInfo);

        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onInstallVersionFailed(
            updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED",
            "Queued download has started download");
        return false;
      }
    } else if (state == UpdateState.DOWNLOADING) {
      // The scope defaults to APP when unset. App-scope records check their own download first;
      // module-scope records go straight to the per-module checks.
      if (updateInfo.getSnapshot().getScope(Scope.APP) != Scope.MODULE) {
        if (!checkDownload(updateInfo, Optional.absent(), downloadId, isMultiFileDownload)) {
          return false;
        }
      }

      // Each module is checked with its own id, taken from the multifile or plain extra to match
      // the record's download kind. The first module that fails stops the loop. A module with no
      // stored id yields -1, which fails the whole update in checkDownload.
      Iterator<UpdateModuleInfo> moduleIterator = updateInfo.getEvents().iterator();
      while (moduleIterator.hasNext()) {
        UpdateModuleInfo moduleInfo = moduleIterator.next();
        long moduleDownloadId = -1;
        if (isMultiFileDownload) {
          moduleDownloadId = moduleInfo.getExtras().getMultifileDownloadId(-1);
        } else {
          moduleDownloadId = moduleInfo.getExtras().getDownloadId(-1);
        }
        if (!checkDownload(updateInfo, Optional.fromNullable(moduleInfo), moduleDownloadId, isMultiFileDownload)) {
          return false;
        }
      }
    }

    // Only while not expired. Once POST_DOWNLOAD_PROCESSING outlives its 15 minutes, the record
    // falls through to the expiry step and is failed.
    if (state == UpdateState.POST_DOWNLOAD_PROCESSING && !isExpired) {
      // The update is stuck in post download processing, hand it back to the download manager.
      UpdateDownloadManager updateDownloadManager = (UpdateDownloadManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector);
      updateDownloadManager.maybeMoveToPostProcessing(updateInfo);
      return false;
    }

    if (state == UpdateState.WAITING_APPROVAL) {
      // Check if the corresponding pending approval item actually exists
      UpdateApprovalManager updateApprovalManager = (UpdateApprovalManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_APPROVAL_MANAGER, injector);
      // The approval manager is queried by this record's id. Both a missing item and a returned
      // item with a different id fail the update.
      Optional<UpdateInfo> pendingApprovalInfo = updateApprovalManager.getWaitingUpdate(updateInfo.getUpdateId());
      if (!pendingApprovalInfo.isPresent()) {
        // The update approval item is missing.
        DebugLogger.verbose(logClass, "Consistency check. Update's pending approval is missing: %s", updateInfo);
        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Waiting for approval, but approval is missing.");
        return false;
      }

      UpdateInfo pendingApproval = pendingApprovalInfo.get();
      if (updateInfo.getUpdateId() != pendingApproval.getUpdateId()) {
        // The update approval Id does not match the update info Id.

        DebugLogger.verbose(logClass, "Consistency check. Update's pending approval id mismatch: %s", updateInfo);
        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Waiting for approval, but approval has an update id mismatch.");
        return false;
      }
    }

    if (state == UpdateState.QUEUED_INSTALL) {
      // The update is stuck in the queued install state, return it to the install queue.
      Clock clock = (Clock) ServiceLocator.getInstance(7, BindingIds.BindingKeys.CLOCK_ID, injector);
      // Age is measured from the state timestamp. Between one and two days the install is
      // restarted; past two days isExpired is true, so this branch is skipped and the record is
      // failed below.
      long queuedInstallDuration = clock.now() - snapshot.getStateTs();
      boolean isQueuedForTooLong = queuedInstallDuration > QUEUED_INSTALL_TIMEOUT_MS;
      if (!isExpired && isQueuedForTooLong) {
        InstallScheduler installScheduler = (InstallScheduler) ServiceLocator.getInstance(8, BindingIds.BindingKeys.INSTALL_SCHEDULER, injector);
        // The second argument is passed as true; InstallScheduler's own code defines what it
        // changes.
        installScheduler.startQueuedInstall2(updateInfo, true);
        return false;
      }
    }

    if (state == UpdateState.INSTALLING) {
      // The check helpers return three values. TRUE or FALSE is a decision that is returned as is;
      // null means undecided, and the record continues to the expiry step.
      Boolean result = checkInstalling(updateInfo);
      if (result != null) {
        return result;
      }
    }

    // Skipped once expired, so a QUEUED_DELETE older than two days is failed below instead of
    // being restarted.
    if (state == UpdateState.QUEUED_DELETE && !isExpired) {
      Boolean result = checkQueuedDelete(updateInfo);
      if (result != null) {
        return result;
      }
    }

    if (state == UpdateState.DELETING) {
      Boolean result = checkDeleting(updateInfo);
      if (result != null) {
        return result;
      }
    }

    // Final records are removed from the store outright. Non-final ones are routed through
    // failUpdate by flow. An expired QUEUED_DOWNLOAD also logs an EXPIRED queue event first.
    if (isExpired) {
      if (state.isFinal()) {
        // just remove the update from the store
        DebugLogger.debug(logClass, "Consistency check. Removing because expired: %s", updateInfo);
        UpdateInfoStore infoStore = (UpdateInfoStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
        infoStore.remove(updateInfo.getUpdateId());
      } else {
        DebugLogger.verbose(logClass, "Consistency check. Marking as failed because expired: %s", updateInfo);
        if (state == UpdateState.QUEUED_DOWNLOAD) {
          DownloadQueueManager downloadQueueManager = (DownloadQueueManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.DOWNLOAD_QUEUE_MANAGER, injector);
          downloadQueueManager.logEvent(EventType.EXPIRED, updateInfo);
        }
        failUpdate(updateInfo, "UPDATE_EXPIRED_UPDATE", "Update is expired.");
      }
      return false;
    }

    // Reached only when no branch above acted and the record is not expired.
    return true;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static boolean splitsSatisfied(PackageInfo packageInfo, UpdateInfo updateInfo) {
    // A package without splits satisfies the check trivially.
    if (!hasSplits(packageInfo)) {
      return true;
    }

    Set<String> desiredSplits = UpdateQueryManager.getPackageNames(updateInfo);
    Set<String> installedSplits = ImmutableSet.copyOf(packageInfo.splitNames);

    // Returns true when no installed split name is also among the names from getPackageNames. For
    // example, installed {a,b} and desired {c} give true; desired {b} gives false. checkDeleting
    // uses it for module deletes.
    Set<String> missingSplits = Sets.intersection(installedSplits, desiredSplits);

    return missingSplits.isEmpty();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static boolean hasExtraSplits(PackageInfo packageInfo, UpdateInfo updateInfo) {
    // Returns false for a package without splits, so checkModuleInstalled handles that case before
    // calling this.
    if (!hasSplits(packageInfo)) {
      return false;
    }

    Set<String> desiredSplits = UpdateQueryManager.getPackageNames(updateInfo);
    Set<String> installedSplits = ImmutableSet.copyOf(packageInfo.splitNames);

    // This is desired minus installed, so the result is true when every desired name is installed.
    // For example, desired {a} and installed {a,b} give true; desired {c} gives false.
    Set<String> extraSplits = Sets.difference(desiredSplits, installedSplits);

    return extraSplits.isEmpty();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static boolean hasSplits(PackageInfo info) {
    // The platform leaves splitNames null for packages without splits, so the null check has to
    // come before the length check.
    return info.splitNames != null && info.splitNames.length > 0;
  }

  /**
   * @return true if the update is in a valid state
   */
  private Boolean checkInstalling(UpdateInfo updateInfo) {
    // Chooses the check by scope, with an unset scope treated as APP. Only MODULE-scope records
    // use the split-based check.
    if (updateInfo.getSnapshot().getScope(Scope.APP) != Scope.MODULE) {
      return this.checkAppInstalled(updateInfo);
    }

    return this.checkModuleInstalled(updateInfo);
  }

  /**
   * @return true if the update is in a valid state
   */
  private Boolean checkAppInstalled(UpdateInfo updateInfo) {
    // Compares the installed versionCode with the update's revision. Equal means success and
    // greater means a newer version is installed, which fails the update. A missing package or a
    // lower version returns null, leaving the record to expire. For example, revision 120 with 118
    // installed gives null.
    PackageManager pm = (PackageManager) ServiceLocator.getInstance(9, BindingIds.BindingKeys.PACKAGE_MANAGER, injector);

    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(
          updateInfo.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    if (packageInfo.versionCode == updateInfo.getRevision()) {
      DebugLogger.debug(logClass, "Consistency check. Update installed successfully: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionSuccess(updateInfo);
      return true;
    } else if (packageInfo.versionCode > updateInfo.getRevision()) {
      DebugLogger.verbose(logClass, "Consistency check. Update installation failed: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(
          updateInfo,
          "UPDATE_CONSISTENCY_CHECK_FAILED",
          "Newer version is installed.");
      return false;
    }

    return null;
  }

  /**
   * Decides in this order: a missing package fails; a package without splits fails; all desired
   * splits installed succeeds whatever the version; a differing versionCode fails. Any other case
   * returns null.
   */
  private Boolean checkModuleInstalled(UpdateInfo updateInfo) {
    PackageManager pm = (PackageManager) ServiceLocator.getInstance(9, BindingIds.BindingKeys.PACKAGE_MANAGER, injector);

    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(
          updateInfo.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      DebugLogger.debug(logClass, e, "Consistency check. Module(s) installation failed: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_PACKAGE_NOT_INSTALLED", "Package is not installed.");
      return false;
    }

    if (!hasSplits(packageInfo)) {
      // If the installed package is non-modular, reject the update
      DebugLogger.debug(logClass, "Consistency check. Module(s) installation failed: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_NON_MODULAR_PACKAGE", "Non-modular version is installed.");
      return false;
    } else if (hasExtraSplits(packageInfo, updateInfo)) {
      // All the desired splits are installed.
      DebugLogger.debug(logClass, "Consistency check. Module(s) installation succeeded: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionSuccess(updateInfo);
      return true;
    } else if (packageInfo.versionCode != updateInfo.getRevision()) {
      // If the modular package has a different version than what we are installing, this an error
      DebugLogger.debug(logClass, "Consistency check. Module(s) installation failed: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_OTHER_VERSION_INSTALLED", "Other version is installed.");
      return false;
    }

    return null;
  }

  /**
   * @return true if the update is in a valid state
   */
  private Boolean checkQueuedDelete(UpdateInfo updateInfo) {
    UpdateInfoSnapshot updateInfoSnapshot = updateInfo.getSnapshot();
    long stateTimestamp = updateInfoSnapshot.getStateTs();

    Clock clock = (Clock) ServiceLocator.getInstance(7, BindingIds.BindingKeys.CLOCK_ID, injector);
    // The age threshold matches queued installs, and verifyUpdate only calls this before the
    // two-day expiry. So only a record aged between one and two days is restarted through the
    // delete queue.
    long timeInState = clock.now() - stateTimestamp;
    boolean oldInQueuedDeleteState =
        timeInState > QUEUED_INSTALL_TIMEOUT_MS;
    if (oldInQueuedDeleteState) {
      DeleteQueueStage deleteQueueStage = (DeleteQueueStage) ServiceLocator.getInstance(3, BindingIds.BindingKeys.DELETE_QUEUE_STAGE, injector);
      deleteQueueStage.startQueuedRequest2(updateInfo, true);
      return false;
    }
    return null;
  }

  /**
   * @return true if the update is in a valid state
   */
  private Boolean checkDeleting(UpdateInfo updateInfo) {
    // A package that is no longer installed counts as a successful delete.
    PackageManager pm = (PackageManager) ServiceLocator.getInstance(9, BindingIds.BindingKeys.PACKAGE_MANAGER, injector);
    PackageInfo packageInfo;

    try {
      packageInfo = pm.getPackageInfo(
          updateInfo.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      DebugLogger.debug(logClass, e, "Consistency check. Package deletion succeeded: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onDeleteSuccess(updateInfo);
      return true;
    }

    // The scope here comes from UpdateInstallerManager.getScope rather than from the snapshot.
    if (UpdateInstallerManager.getScope(updateInfo) != Scope.MODULE) {
      // package is still installed
      if (packageInfo.versionCode < updateInfo.getRevision()) {
        DebugLogger.debug(logClass, "Consistency check. Package deletion succeeded: %s", updateInfo);
        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onDeleteSuccess(updateInfo);
        return true;
      }
    } else {
      // Any leftover result, where splits are not satisfied but the versionCode matches, returns
      // null and is left to the expiry check.
      if (splitsSatisfied(packageInfo, updateInfo)) {
        DebugLogger.debug(logClass, "Consistency check. Module(s) deletion succeeded: %s", updateInfo);
        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onDeleteSuccess(updateInfo);
        return true;
      } else if (packageInfo.versionCode != updateInfo.getRevision()) {
        DebugLogger.debug(logClass, "Consistency check. Module(s) deletion failed: %s", updateInfo);
        UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
        updateInstallerManager.onDeleteFailed(updateInfo, "UPDATE_OTHER_VERSION_INSTALLED", "Other version is installed.");
        return false;
      }
    }

    return null;
  }

  /**
   * @return true if the update is in a valid state
   */
  private boolean checkDownload(
      UpdateInfo updateInfo,
      Optional<UpdateModuleInfo> moduleInfo,
      long downloadId,
      boolean isMultiFileDownload) {
    // -1 is the id readers use when none is stored, so a missing id fails the update immediately.
    if (downloadId == -1) {
      DebugLogger.verbose(logClass, "Consistency check. Update's download id is missing: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Download id is missing.");
      return false;
    }

    UpdateConsistencyCheckLogger logger = (UpdateConsistencyCheckLogger) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECK_LOGGER, injector);
    // Reached only when a download id exists, so records failed for a missing id are not counted
    // by this logger.
    logger.runConsistencyCheck();

    FileDownloader fileDownloader = (FileDownloader) ServiceLocator.getInstance(5, BindingIds.BindingKeys.FILE_DOWNLOADER, injector);
    // The plain FileDownloader is queried even for multifile downloads, so a missing entry fails
    // the update before the multifile branch runs.
    Optional<DownloadInfo> downloadInfoOptional = fileDownloader.getDownloadInfo(downloadId);

    if (!downloadInfoOptional.isPresent()) {
      DebugLogger.verbose(logClass, "Consistency check. Update's download is missing: %s", updateInfo);
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      updateInstallerManager.onInstallVersionFailed(updateInfo, "UPDATE_CONSISTENCY_CHECK_FAILED", "Download is missing.");
      return false;
    }

    DownloadInfo downloadInfo = downloadInfoOptional.get();

    if (isMultiFileDownload) {
      // With an empty file list the timestamp stays 0, so the measured age equals the clock
      // reading and isDownloadStale treats the download as stale.
      long mostRecentFileTimestamp = 0;
      MultiFileDownloader multiFileDownloader = (MultiFileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injector);
      MultiFileDownloadInfo multiDownloadInfo = multiFileDownloader.getMultiFileDownload(downloadId);

      if (isMultiFileDownloadFinished(multiDownloadInfo)) {
        DebugLogger.verbose(logClass, "Consistency check. Update's multifile download is complete: %s", updateInfo);
        UpdateDownloadManager updateDownloadManager = (UpdateDownloadManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector);
        updateDownloadManager.onMultiFileDownloadComplete(updateInfo, multiDownloadInfo);
        return true;
      }

      // Staleness uses the most recently modified file, so one active file keeps the whole
      // multifile download fresh.
      Iterator<DownloadInfo> fileIterator = multiDownloadInfo.downloadInfos.iterator();
      while (fileIterator.hasNext()) {
        DownloadInfo fileInfo = fileIterator.next();
        if (fileInfo.lastModified > mostRecentFileTimestamp) {
          mostRecentFileTimestamp = fileInfo.lastModified;
        }
      }

      if (isDownloadStale(updateInfo, mostRecentFileTimestamp)) {
        return false;
      }

    } else {
      if (isDownloadFinished(downloadInfo)) {
        DebugLogger.verbose(logClass, "Consistency check. Update's download is complete: %s", updateInfo);
        UpdateDownloadManager updateDownloadManager = (UpdateDownloadManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector);

        // A module download goes to the module-specific completion handler. An app-level download
        // uses the general one.
        if (moduleInfo.isPresent()) {
          updateDownloadManager.onModuleDownloadComplete(updateInfo, moduleInfo.get(), downloadInfo);
        } else {
          updateDownloadManager.onDownloadComplete(updateInfo, downloadInfo);
        }

        return true;
      }

      // A lastModified of 0 or less skips the staleness test, so a download with no recorded
      // modification time is never failed as stale here.
      if (downloadInfo.lastModified > 0 && isDownloadStale(updateInfo, downloadInfo.lastModified)) {
        return false;
      }
    }

    // The download is still running and was touched within the stale window.
    return true;
  }

  // The multifile download id is only set for multifile downloads.
  private boolean hasDownloadId(UpdateInfoSnapshot updateInfoSnapshot) {
    // The multifile id is the only marker of download kind; the plain download id may be present
    // either way.
    return updateInfoSnapshot.getMultifileDownloadId(-1) != -1;
  }

  private boolean isMultiFileDownloadFinished(MultiFileDownloadInfo updateDownloadInfo) {
    return (updateDownloadInfo.status == DownloadStatus.STATUS_SUCCESSFUL)
        || (updateDownloadInfo.status) == DownloadStatus.STATUS_FAILED;
  }

  private boolean isDownloadFinished(DownloadInfo downloadInfo) {
    return downloadInfo.status == DownloadStatus.STATUS_SUCCESSFUL
        || downloadInfo.status == DownloadStatus.STATUS_FAILED;
  }

  /**
   * Has a side effect: a stale download is failed through failUpdate before returning true. For
   * example, lastModified 15 days ago gives an age of 1,296,000,000 ms, which exceeds
   * 1,209,600,000, so the update is failed.
   */
  private boolean isDownloadStale(UpdateInfo updateInfo, long lastModified) {
    Clock clock = (Clock) ServiceLocator.getInstance(7, BindingIds.BindingKeys.CLOCK_ID, injector);
    long timeInState = clock.now() - lastModified;
    if (timeInState > DOWNLOAD_STALE_TIMEOUT_MS) {
      DebugLogger.verbose(logClass, "Consistency check. Marking as failed because download is stale: %s", updateInfo);
      failUpdate(updateInfo, "UPDATE_STALE_DOWNLOAD", "Update download is stale.");
      return true;
    }
    return false;
  }

  private void failUpdate(UpdateInfo updateInfo, String failReason, String failReasonMessage) {
    Flow flow = updateInfo.getFlow();
    // INSTALL and UPDATE go through the install-failure path and DELETE through the delete-failure
    // path. Each message is formatted as "Inconsistent state: STATE. reason" using the state at
    // call time.
    if (flow == Flow.INSTALL || flow == Flow.UPDATE) {
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      UpdateManagerUtils updateManagerUtils = (UpdateManagerUtils) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector);
      updateInstallerManager.onInstallVersionFailed(
          updateInfo,
          failReason,
          updateManagerUtils.formatMessage(
              "Inconsistent state: %s. %s",
              updateInfo.getState(), failReasonMessage));
    } else if (flow == Flow.DELETE) {
      UpdateInstallerManager updateInstallerManager = (UpdateInstallerManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector);
      UpdateManagerUtils updateManagerUtils = (UpdateManagerUtils) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector);
      updateInstallerManager.onDeleteFailed(
          updateInfo,
          failReason,
          updateManagerUtils.formatMessage(
              "Inconsistent state: %s. %s",
              updateInfo.getState(), failReasonMessage));
    } else {
      // Any other flow cannot be failed through the installer, so it is logged and the record is
      // removed from the store instead.
      UpdateManagerUtils updateManagerUtils = (UpdateManagerUtils) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector);
      updateManagerUtils.logMessage("UPDATE_INVALID_FLOW", "Flow: " + flow);
      UpdateInfoStore infoStore = (UpdateInfoStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
      infoStore.remove(updateInfo.getUpdateId());
    }
  }
}
