/*
 * Handles the final bookkeeping for stored updates. It moves an UpdateInfo record to CANCELED,
 * SUCCESS or FAILED through its editor, stamps each change with the injected clock, and removes
 * the downloads and files the update left behind. Cancel and install outcomes go through
 * cleanupInstallFiles, which also walks the per-module entries and hands multifile downloads to
 * the download manager. Delete outcomes arrive through onDeleteCallback or onDeleteComplete, which
 * judge the installer result code by installer API before recording the result. Collaborators are
 * looked up in the injection context on each use rather than kept in fields.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFormatter;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UpdateInstallerManager {
  /**
   * Volatile, so a thread that reads a non-null value without taking the lock sees a fully
   * constructed object.
   */
  private static volatile UpdateInstallerManager instance;

  private static final Class<?> TAG = UpdateInstallerManager.class;

  private InjectionContext injectionContext;

  // Lazily creates the shared instance under the class lock.
  public static final UpdateInstallerManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (UpdateInstallerManager.class) {
        // The instance is built only when a pooled context is obtained, and that context is
        // released in finally even if construction throws. If none is obtained, the current value,
        // possibly null, is returned.
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injector);
        if (pooledContext != null) {
          try {
            // The manager is given the scoped injector, not the caller's injector.
            InjectionContext scopedInjector = injector.getScopedInjector();
            instance = new UpdateInstallerManager(scopedInjector);
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateInstallerManager(InjectionContext injector) {
    this.injectionContext = new InjectionContext(6, injector);
  }

  protected static Scope getScope(UpdateInfo updateInfo) {
    return updateInfo.getSnapshot().getScope(Scope.APP);
  }

  /**
   * Cancels as well as collects. Each stored update for the package that cancelUpdate moves to
   * CANCELED, with statusMessage as the reason, goes into the result. Final or non-cancelable
   * updates are left alone. A package with no stored updates gives an empty set.
   */
  protected Set<UpdateInfo> getUpdatesForPackage(String sourcePackageName, String statusMessage) {
    Set<UpdateInfo> result = new HashSet<>();
    for (UpdateInfo activeInstall : ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injectionContext)).findByName(sourcePackageName)) {
      if (cancelUpdate(activeInstall, statusMessage)) {
        result.add(activeInstall);
      }
    }
    return result;
  }

  /**
   * Returns true only when the update was cancelable and has now been canceled and cleaned up.
   */
  protected boolean cancelUpdate(UpdateInfo update, String statusMessage) {
    if (update.getState().isCancelable()) {
      // The old state is read before the editor overwrites it, so the canceled record keeps the
      // stage at which the update was stopped.
      UpdateState prevState = update.getState();
      update.newEditor().setCanceledState(prevState).setCanceledDescr(statusMessage).setStateAndTs(UpdateState.CANCELED, ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.injectionContext)).now()).putAll(Extras.empty()).commit();
      cleanupInstallFiles(update);
      return true;
    } else if (update.getState().isFinal() || update.getState().isCancelable()) {
      return false;
    } else {
      DebugLogger.debug(TAG, "cancel(): cancel failed. Non-cancelable non-final state: %s", update);
      return false;
    }
  }

  /**
   * Marks the update SUCCESS with the current time, then deletes its downloads and files.
   */
  protected void onInstallVersionSuccess(UpdateInfo update) {
    DebugLogger.debug(TAG, "onInstallVersionSuccess(): %s", update);
    update.newEditor().setStateAndTs(UpdateState.SUCCESS, ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.injectionContext)).now()).commit();
    cleanupInstallFiles(update);
  }

  protected void onInstallVersionFailed(UpdateInfo update, String error, String message) {
    // The old state is taken before FAILED is written, so the record keeps where the install
    // broke; error becomes the category and message the description.
    UpdateState prevState = update.getState();
    update.newEditor().setStateAndTs(UpdateState.FAILED, ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.injectionContext)).now()).setFailedState(prevState)
        .setFailedCategory(error).setFailedDescr(message).commit();
    cleanupInstallFiles(update);
  }

  /**
   * Runs in this order: the download entry, the downloaded file, the local APK, the sandboxed
   * file, the flag-gated public file, module files, and then the multifile hand-off. Each file is
   * deleted only if its path is recorded and exists.
   */
  protected void cleanupInstallFiles(UpdateInfo update) {
    File localOtaDeltaPackageFile;
    UpdateInfo.UpdateInfoSnapshot updateSnapshot = update.getSnapshot();
    // -1 means no download id is recorded, so there is nothing to remove from the downloader.
    long downloadId = updateSnapshot.getDownloadId(-1L);
    if (downloadId != -1) {
      ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.injectionContext)).remove(downloadId);
    }
    String filename = updateSnapshot.getDownloadLocalFile(null);
    // The assignment inside the condition runs only for a non-null path, so getFile is never
    // called with null.
    if (filename != null && (localOtaDeltaPackageFile = getFile(filename)).exists()) {
      DebugLogger.debug(TAG, "onInstallVersionCleanup(): deleting downloadedFile: %s", localOtaDeltaPackageFile);
      localOtaDeltaPackageFile.delete();
    }
    String filename2 = updateSnapshot.getLocalApkFile(null);
    if (filename2 != null) {
      File localOtaPackageFile = getFile(filename2);
      if (localOtaPackageFile.exists()) {
        DebugLogger.debug(TAG, "onInstallVersionCleanup(): deleting localApkFile: %s", localOtaPackageFile);
        localOtaPackageFile.delete();
      }
    }
    String sandboxedLocalFilePath = updateSnapshot.getSandboxedLocalFile(null);
    if (sandboxedLocalFilePath != null) {
      File sandboxedLocalFile = getFile(sandboxedLocalFilePath);
      if (sandboxedLocalFile.exists()) {
        DebugLogger.debug(TAG, "onInstallVersionCleanup(): deleting sandboxedFile: %s", sandboxedLocalFile);
        sandboxedLocalFile.delete();
      }
    }
    // The public download copy is removed only while this flag is on at cleanup time; with the
    // flag off, a recorded public path stays on disk.
    if (((FeatureFlags) ServiceLocator.getInstance(5, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_use_new_sandbox_method")) {
      String downloadPublicLocalFilePath = updateSnapshot.getDownloadPublicLocalFile(null);
      if (downloadPublicLocalFilePath != null) {
        File file2 = getFile(downloadPublicLocalFilePath);
        if (file2.exists()) {
          DebugLogger.debug(TAG, "onInstallVersionCleanup(): deleting downloadPublicLocalFile: %s", file2);
          file2.delete();
        }
      }
    }
    cleanupModuleFiles(update);
    // A multifile id, read with -1 as the absent value, means the download manager must also clean
    // up the parts it tracks.
    if (updateSnapshot.getLong("multifile_download_id", -1L) != -1) {
      ((UpdateDownloadManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, this.injectionContext)).onInstallVersionCleanupForMultiFileDownloads(update);
    }
  }

  protected void cleanupModuleFiles(UpdateInfo update) {
    // Each event is cast to UpdateModuleInfo and cleaned the same way as the app files, but from
    // the module's extras. The feature flag is read again for every module.
    Iterator iterator = update.getEvents().iterator();
    while (iterator.hasNext()) {
      UpdateModuleInfo moduleInfo = (UpdateModuleInfo) iterator.next();
      UpdateModuleInfo.UpdateModuleInfoExtras moduleExtras = moduleInfo.getExtras();
      long downloadId = moduleExtras.getDownloadId(-1L);
      if (downloadId != -1) {
        ((FileDownloader) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FILE_DOWNLOADER, this.injectionContext)).remove(downloadId);
      }
      String filename = moduleExtras.getDownloadLocalFile(null);
      if (filename != null) {
        File localOtaDeltaPackageFile = getFile(filename);
        if (localOtaDeltaPackageFile.exists()) {
          DebugLogger.debug(TAG, "onInstallVersionCleanupForModules(): deleting downloadedFile for module %s: %s", moduleInfo.getName(), localOtaDeltaPackageFile);
          localOtaDeltaPackageFile.delete();
        }
      }
      String filename2 = moduleExtras.getLocalApkFile(null);
      if (filename2 != null) {
        File localOtaPackageFile = getFile(filename2);
        if (localOtaPackageFile.exists()) {
          DebugLogger.debug(TAG, "onInstallVersionCleanupForModules(): deleting localApkFile for module %s: %s", moduleInfo.getName(), localOtaPackageFile);
          localOtaPackageFile.delete();
        }
      }
      String sandboxedLocalFilePath = moduleExtras.getSandboxedLocalFile(null);
      if (sandboxedLocalFilePath != null) {
        File sandboxedLocalFile = getFile(sandboxedLocalFilePath);
        if (sandboxedLocalFile.exists()) {
          DebugLogger.debug(TAG, "onInstallVersionCleanupForModules(): deleting sandboxedFile for module %s: %s", moduleInfo.getName(), sandboxedLocalFile);
          sandboxedLocalFile.delete();
        }
      }
      if (((FeatureFlags) ServiceLocator.getInstance(5, BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext)).isEnabled("appmanager_use_new_sandbox_method")) {
        String downloadPublicLocalFilePath = moduleExtras.getDownloadPublicLocalFile(null);
        if (downloadPublicLocalFilePath != null) {
          File file2 = getFile(downloadPublicLocalFilePath);
          if (file2.exists()) {
            DebugLogger.debug(TAG, "onInstallVersionCleanupForModules(): deleting downloadPublicLocalFile for module %s: %s", moduleInfo.getName(), file2);
            file2.delete();
          }
        }
      }
    }
  }

  /**
   * Logs the id, result and message, then follows the same path as a future result, with no
   * throwable.
   */
  protected void onDeleteCallback(UpdateInfo update, int result, String message) {
    DebugLogger.debug(TAG, "onDeleteCallback(): id=%d, result=%d, %s", Long.valueOf(update.getUpdateId()), Integer.valueOf(result), message);
    onDeleteComplete(update, result, message, null);
  }

  protected void onDeleteComplete(UpdateInfo update, int result, String errorMessage, Throwable throwable) {
    // Only an update still in DELETING is updated, so a late result cannot overwrite an update
    // that has already moved to another state.
    if (update.getState() != UpdateState.DELETING) {
      DebugLogger.debug(TAG, "onDeleteComplete(): Skipping. Update %d changed its state \"%s\".", Long.valueOf(update.getUpdateId()), update.getState());
      return;
    }
    // The error code, message and throwable are saved before the result is judged, so
    // describeInstallerError in the log and the failure text reads these values.
    update.newEditor().setInstallerErrorCode(result).setInstallerErrorMessage(errorMessage).recordThrowable(throwable).commit();
    DebugLogger.debug(TAG, throwable, "onDeleteComplete(): result=%s, message=%s, %s", UpdateInfoFormatter.describeInstallerError(update), errorMessage, update);
    // null is the default when no installer API is recorded; it then falls into the invalid-API
    // branch below.
    UseInstallerApi api = update.getSnapshot().getInstallerApi(null);
    // Each installer API family reports success with its own result code.
    boolean isFailed = true;
    // For example, PROVIDER_V2 with result 0 succeeds, SERVICE with result 0 fails and SERVICE
    // with result 1 succeeds. A null or unlisted API is logged as UPDATE_INVALID_INSTALLER_API,
    // and isFailed stays true whatever the result.
    if (api != UseInstallerApi.PROVIDER && api != UseInstallerApi.PROVIDER_V2 && api != UseInstallerApi.DEVICEOWNER) {
      if (api == UseInstallerApi.SERVICE || api == UseInstallerApi.PROVIDER_LEGACY) {
        isFailed = result != 1;
      } else {
        ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injectionContext)).logMessage("UPDATE_INVALID_INSTALLER_API", ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injectionContext)).describeUpdate("api: " + api, update), new Object[0]);
      }
    } else {
      isFailed = result != 0;
    }
    if (isFailed) {
      String errorType = "UPDATE_OPERATION_FAILED";
      // The same formatted text is used for the error log and as the failure description saved on
      // the update.
      String formatMessage = ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injectionContext)).formatMessage("Failed to delete %s, error: %s, message: %s", update.getPackageName(), UpdateInfoFormatter.describeInstallerError(update), errorMessage);
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injectionContext)).logError(errorType, throwable, ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injectionContext)).describeUpdate(formatMessage, update), new Object[0]);
      onDeleteFailed(update, errorType, formatMessage);
    } else {
      onDeleteSuccess(update);
    }
  }

  /**
   * Unlike the install paths, a successful delete only records SUCCESS and leaves files alone.
   */
  protected void onDeleteSuccess(UpdateInfo update) {
    DebugLogger.debug(TAG, "onDeleteSuccess(): %s, ", update);
    update.newEditor().setStateAndTs(UpdateState.SUCCESS, ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.injectionContext)).now()).commit();
  }

  protected void onDeleteFailed(UpdateInfo update, String type, String message) {
    DebugLogger.debug(TAG, "onDeleteFailed(): %s, ", update);
    // The state is read before FAILED is written, so failedState keeps the stage at which the
    // delete failed.
    UpdateState prevState = update.getState();
    update.newEditor().setStateAndTs(UpdateState.FAILED, ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, this.injectionContext)).now()).setFailedState(prevState)
        .setFailedCategory(type).setFailedDescr(message).commit();
  }

  /**
   * Every cleanup path goes through this factory, so overriding it changes how each recorded path
   * becomes a File.
   */
  protected File getFile(String path) {
    return new File(path);
  }
}
