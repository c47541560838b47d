package com.facebook.oxygen.appmanager.modules.api.session;

import android.os.Binder;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.update.core.UpdateQueryManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState.ModuleDeleteErrorCode;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState.ModuleDeleteSessionStatus;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState.ModuleInstallErrorCode;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState.ModuleInstallSessionStatus;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSession;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Factory class for creating module operation session state representing the state (progress)
 * of the operation.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModuleSessionStateFactory {
  /**
   * Each downloader is obtained through get() only when download progress is queried, not when the
   * factory is built.
   */
  private final Provider<FileDownloader> fileDownloaderProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER);
  private final Provider<MultiFileDownloader> downloadInfoProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER);
  private InjectionContext injectionScope;

  /**
   * Install flow state mapping from an update-state to the state of the installation session.
   */
  static final Map<UpdateState, ModuleInstallSessionStatus> installStatusByUpdateState =
      ImmutableMap.<UpdateState, ModuleInstallSessionStatus>builder()
          .put(UpdateState.NEW, ModuleInstallSessionStatus.PENDING)
          .put(UpdateState.WAITING_APPROVAL, ModuleInstallSessionStatus.PENDING)
          .put(UpdateState.QUEUED_DOWNLOAD, ModuleInstallSessionStatus.PENDING)
          .put(UpdateState.DOWNLOADING, ModuleInstallSessionStatus.DOWNLOADING)
          .put(UpdateState.POST_DOWNLOAD_PROCESSING, ModuleInstallSessionStatus.DOWNLOADING)
          .put(UpdateState.QUEUED_INSTALL, ModuleInstallSessionStatus.DOWNLOADED)
          .put(UpdateState.VERIFYING, ModuleInstallSessionStatus.INSTALLING)
          .put(UpdateState.INSTALLING, ModuleInstallSessionStatus.INSTALLING)
          .put(UpdateState.SUCCESS, ModuleInstallSessionStatus.INSTALLED)
          .put(UpdateState.FAILED, ModuleInstallSessionStatus.FAILED)
          .put(UpdateState.CANCELED, ModuleInstallSessionStatus.CANCELED)
          .build();

  /**
   * The implementation does not add error codes for install operation.
   * The implementation returns the same error codes as for generic error category:
   * {@link ModuleInstallErrorCode#NO_ERROR} or {@link ModuleInstallErrorCode#UNKNOWN}
   */
  static final Map<String, ModuleInstallErrorCode> installErrorByName =
      ImmutableMap.<String, ModuleInstallErrorCode>builder().build(
          );

  /**
   * Delete flow state mapping from an update-state to the state of the delete session.
   */
  static final Map<UpdateState, ModuleDeleteSessionStatus> deleteStatusByUpdateState =
      ImmutableMap.<UpdateState, ModuleDeleteSessionStatus>builder()
          .put(UpdateState.NEW, ModuleDeleteSessionStatus.PENDING)
          .put(UpdateState.QUEUED_DELETE, ModuleDeleteSessionStatus.PENDING)
          .put(UpdateState.VERIFYING, ModuleDeleteSessionStatus.DELETING)
          .put(UpdateState.DELETING, ModuleDeleteSessionStatus.DELETING)
          .put(UpdateState.SUCCESS, ModuleDeleteSessionStatus.DELETED)
          .put(UpdateState.FAILED, ModuleDeleteSessionStatus.FAILED)
          .put(UpdateState.CANCELED, ModuleDeleteSessionStatus.CANCELED)
          .build();

  /*
   * The implementation does not add error codes for delete operation.
   * The implementation returns the same error codes as for generic error category:
   * {@link ModuleDeleteErrorCode#NO_ERROR} or {@link ModuleDeleteErrorCode#UNKNOWN}
   */
  static final Map<String, ModuleDeleteErrorCode> deleteErrorByName =
      ImmutableMap.<String, ModuleDeleteErrorCode>builder().
          build();

  /**
   * Injection entry point. The scope is entered only around the constructor and exited in finally,
   * even if construction throws. The second argument is ignored.
   */
  public static final ModuleSessionStateFactory create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ModuleSessionStateFactory(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ModuleSessionStateFactory(InjectionContext injectionContext) {
    injectionScope = new InjectionContext(0, injectionContext);
  }

  /**
   * Constructs a proper ModuleSessionState for a status of a session based on
   * operation type (implied by flow) and the state of the operation (represented by
   * update-state) enriched by data (such as, download progress) present at the update object.
   *
   * @param updateInfo the update object (operation)
   * @return the operation state with the information about the progress of the operation,
   *     the progress of the operation plus some other data populated.
   * @throws IllegalArgumentException if either operation type (implied by flow) is not supported.
   */
  public ModuleSessionState getSessionState(final UpdateInfo updateInfo) {
    // Only INSTALL and DELETE flows have session types. Any other flow, including a null one,
    // falls through to the exception.
    UpdateInfoContract.Flow flow = updateInfo.getFlow();
    if (flow == UpdateInfoContract.Flow.INSTALL) {
      return getInstallSessionState(updateInfo).toSessionState();
    }
    if (flow == UpdateInfoContract.Flow.DELETE) {
      return getDeleteSessionState(updateInfo).toSessionState();
    }
    throw new IllegalArgumentException("Unsupported flow");
  }

  /**
   * Overload of {@link #getSessionState(UpdateInfo)}. Returns the same data but typed as
   * {@link ModuleInstallSessionState}
   *
   * @throws IllegalArgumentException if flow is not equal to {@link UpdateInfoContract.Flow#INSTALL}
   */
  public ModuleInstallSessionState getInstallSessionState(final UpdateInfo updateInfo) {
    // If user of API calls this query with incompatible flow, that's a problem.
    if (updateInfo.getFlow() != UpdateInfoContract.Flow.INSTALL) {
      throw new IllegalArgumentException("Not install flow");
    }
    // APP is passed as the fallback scope, so an update that records no scope is rejected here
    // too. Only module-scoped operations produce a module session.
    if (updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP) != UpdateInfoContract.Scope.MODULE) {
      throw new IllegalArgumentException("Non modular operation");
    }

    final ModuleInstallSessionStatus status = getInstallStatus(updateInfo);

    // Progress stays 0 of 0 for every status other than DOWNLOADING and DOWNLOADED. Downloader
    // state is read only while a download is in progress or has just finished.
    DownloadProgress progress = new DownloadProgress(0, 0);
    if(status == ModuleInstallSessionStatus.DOWNLOADING || status == ModuleInstallSessionStatus.DOWNLOADED) {
      progress = getDownloadProgress(updateInfo);
    }

    // Only DOWNLOADED (update state QUEUED_INSTALL) attaches module sessions. Every other status
    // passes null.
    List<ModuleSession> moduleList = null;
    if(status == ModuleInstallSessionStatus.DOWNLOADED) {
      moduleList = getModuleSessions(updateInfo);
    }
    // ModuleInstallSessionState.create takes the current size before the total size.
    return ModuleInstallSessionState.create(
        updateInfo.getUpdateId(),
        updateInfo.getPackageName(),
        UpdateQueryManager.getPackageNames(updateInfo),
        getInstallStatus(updateInfo),
        getInstallErrorCode(updateInfo),
        progress.currentSize,
        progress.totalSize,
        moduleList);
  }

  /**
   * Overload of {@link #getSessionState(UpdateInfo)}. Returns the same data but typed as
   * {@link ModuleDeleteSessionState}
   *
   * @throws IllegalArgumentException if flow is not equal to {@link UpdateInfoContract.Flow#DELETE}
   */
  public static ModuleDeleteSessionState getDeleteSessionState(final UpdateInfo updateInfo) {
    // If user of API calls this query with incompatible flow, that's a problem.
    if (updateInfo.getFlow() != UpdateInfoContract.Flow.DELETE) {
      throw new IllegalArgumentException("Not delete flow");
    }
    // Same scope rule as for installs: APP is the fallback, and anything other than MODULE is
    // rejected.
    if (updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP) != UpdateInfoContract.Scope.MODULE) {
      throw new IllegalArgumentException("Non modular operation");
    }
    return ModuleDeleteSessionState.create(
        updateInfo.getUpdateId(),
        updateInfo.getPackageName(),
        UpdateQueryManager.getPackageNames(updateInfo),
        getDeleteStatus(updateInfo),
        getDeleteErrorCode(updateInfo));
  }

  /**
   * Returns composite object holding both download progress information
   *
   * @return the composite object with download progress info and download total size.
   * @param updateInfo the update object containing that progress
   */
  private DownloadProgress getDownloadProgress(UpdateInfo updateInfo) {
    // A multi-file download id covers the whole update. A value of -1 means none was recorded, and
    // progress is summed over the per-module downloads instead.
    UpdateInfo.UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    long multifileDownloadId = snapshot.getMultifileDownloadId(-1);
    if (multifileDownloadId == -1) {
      return sumDownloadProgress(updateInfo);
    }
    return getDownloadProgressById(multifileDownloadId);
  }

  /**
   * Adds up the sizes of every module download the file downloader still knows. Events without a
   * download id (-1), or whose record is absent, add nothing, so an update with no downloads gives
   * 0 of 0. For example, modules at 30/100 and 50/200 give 80 of 300.
   */
  private DownloadProgress sumDownloadProgress(UpdateInfo updateInfo) {
    long currentSize = 0;
    long totalSize = 0;
    Iterator<UpdateModuleInfo> i = updateInfo.getEvents().iterator();
    while(i.hasNext()) {
      long downloadId = i.next().getExtras().getDownloadId(-1);
      if (downloadId == -1) {
        continue;
      }
      final Optional<DownloadInfo> downloadInfo = findDownloadInfo(downloadId);
      if(downloadInfo.isPresent()) {
        DownloadInfo di = downloadInfo.get();
        currentSize += di.currentSize;
        totalSize += di.totalSize;
      }
    }
    // DownloadProgress takes the total size first, then the current size.
    return new DownloadProgress(totalSize, currentSize);
  }

  /**
   * The multi-file record is used directly, so a lookup by this id is expected to return one.
   */
  private DownloadProgress getDownloadProgressById(long multiFileDownloadId) {
    MultiFileDownloadInfo fdi = findDownloadFileInfo(multiFileDownloadId);
    return new DownloadProgress(fdi.totalSize, fdi.currentSize);
  }

  private Optional<DownloadInfo> findDownloadInfo(long downloadId) {
    // The downloader is queried under this process's own identity instead of the binder caller's.
    // The caller's identity is restored in finally, even if the lookup throws.
    long identity = Binder.clearCallingIdentity();
    try {
      return fileDownloaderProvider.get().getDownloadInfo(downloadId);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  private MultiFileDownloadInfo findDownloadFileInfo(long multiFileDownloadId) {
    // Same identity handling as findDownloadInfo.
    long identity = Binder.clearCallingIdentity();
    try {
      return downloadInfoProvider.get().getMultiFileDownload(multiFileDownloadId);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  /**
   * Returns the corresponding install session status (see {@link ModuleInstallSessionState}) for
   * the update state as represented by the given update object
   *
   * @param updateInfo the update object
   * @return the install session status
   */
  private static ModuleInstallSessionStatus getInstallStatus(UpdateInfo updateInfo) {
    // States absent from the install map, such as QUEUED_DELETE or DELETING, become UNKNOWN rather
    // than null.
    ModuleInstallSessionStatus status = installStatusByUpdateState.get(updateInfo.getState());
    if(status == null) {
      status = ModuleInstallSessionStatus.UNKNOWN;
    }
    return status;
  }

  /**
   * Returns the corresponding delete session status (see {@link ModuleDeleteSessionState}) for
   * the update state as represented by the given update object
   *
   * @param updateInfo the update object
   * @return the delete session status
   */
  private static ModuleDeleteSessionStatus getDeleteStatus(UpdateInfo updateInfo) {
    // Install-only states such as DOWNLOADING or QUEUED_INSTALL are absent from the delete map and
    // become UNKNOWN.
    ModuleDeleteSessionStatus status = deleteStatusByUpdateState.get(updateInfo.getState());
    if(status == null) {
      status = ModuleDeleteSessionStatus.UNKNOWN;
    }
    return status;
  }

  /**
   * Returns {@link ModuleInstallErrorCode#NO_ERROR} for anything that is not a FAILED update;
   * for a FAILED update returns one of known {@link ModuleInstallErrorCode} values (not yet used),
   * or {@link ModuleInstallErrorCode#UNKNOWN} (used instead).
   *
   * @param updateInfo the update info object
   * @return the error code for the install operation
   */
  private static ModuleInstallErrorCode getInstallErrorCode(UpdateInfo updateInfo) {
    // this is called only for installs
    if(updateInfo.getState() != UpdateInfoContract.UpdateState.FAILED) {
      return ModuleInstallErrorCode.NO_ERROR;
    }
    // installErrorByName is empty, so every failed install ends as UNKNOWN, whether or not a
    // failure category was recorded.
    ModuleInstallErrorCode error = null;
    UpdateInfo.UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    final String errorName = snapshot.getFailedCategory(null);
    if(errorName != null) {
       error = installErrorByName.get(errorName);
    }
    if(error == null) {
      error = ModuleInstallErrorCode.UNKNOWN;
    }
    return error;
  }

  /**
  * Returns {@link ModuleDeleteErrorCode#NO_ERROR} for anything that is not a FAILED update;
  * for a FAILED update returns one of known {@link ModuleDeleteErrorCode} values (not yet used),
  * or {@link ModuleDeleteErrorCode#UNKNOWN} (used instead).
  *
  * @param updateInfo the update info object
  * @return the error code for the delete operation
  */
  private static ModuleDeleteErrorCode getDeleteErrorCode(UpdateInfo updateInfo) {
    // this is called only for deletes
    if(updateInfo.getState() != UpdateInfoContract.UpdateState.FAILED) {
      return ModuleDeleteErrorCode.NO_ERROR;
    }
    // deleteErrorByName is empty, so every failed delete ends as UNKNOWN, whether or not a failure
    // category was recorded.
    ModuleDeleteErrorCode error = null;
    UpdateInfo.UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    String errorName = snapshot.getFailedCategory(null);
    if(errorName != null) {
      error = deleteErrorByName.get(errorName);
    }
    if(error == null) {
      error = ModuleDeleteErrorCode.UNKNOWN;
    }
    return error;
  }

  /**
   * Returns the list of module session objects. This method must be called
   * for updates in the state of the {@link UpdateInfoContract.UpdateState#QUEUED_INSTALL}
   *
   * @param updateInfo the update info object
   * @return the non-null list of module session objects.
   */
  private static List<ModuleSession> getModuleSessions(UpdateInfo updateInfo) {
    // Each event of the update becomes one ModuleSession. Lists.transform returns a lazy view, so
    // the mapper runs on every read of an element rather than once.
    List<ModuleSession> moduleSessions = Lists.transform(updateInfo.getEvents(),
        new ModuleSessionMapper(updateInfo));
    if(moduleSessions == null) {
      moduleSessions = new ArrayList(0);
    }
    return moduleSessions;
  }

  /**
   * A private class use to carry the result of the download progress calculation.
   */
  private static class DownloadProgress {
    /**
     * Both sizes are taken from the downloaders' records as they are, with no unit conversion.
     */
    public final long totalSize;
    public final long currentSize;

    /**
     * @param totalSize - the total size
     * @param currentSize - the current size
     */
    public DownloadProgress(long totalSize, long currentSize) {
      this.totalSize = totalSize;
      this.currentSize = currentSize;
    }
  }
}
