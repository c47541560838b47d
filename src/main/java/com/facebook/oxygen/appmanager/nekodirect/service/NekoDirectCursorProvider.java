/*
 * Answers queries with cursors over neko direct updates. queryAll and queryOne pick the stored
 * updates that carry the neko direct marker. buildCursor then adds one row per update. Live
 * download details are fetched only for updates whose stored snapshot shows a known, non-terminal
 * download.
 */
package com.facebook.oxygen.appmanager.nekodirect.service;

import android.database.Cursor;
import android.os.Binder;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NekoDirectCursorProvider {
  private final Provider<UpdateInfoStore> updateStore;
  private final Provider<NekoDirectMarker> policy;
  private final Provider<FileDownloader> downloader;
  private InjectionContext injectionContext;

  /**
   * The scope is entered just for construction and exited in finally.
   */
  public static final NekoDirectCursorProvider create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectCursorProvider(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectCursorProvider(InjectionContext injector) {
    this.updateStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext);
    this.policy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injectionContext);
    this.downloader =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Returns a cursor over all neko direct updates.
   */
  public Cursor queryAll() {
    // Updates without the marker are skipped, so other update sessions never appear in the result.
    List<UpdateInfo> updateInfoList = new ArrayList<>();
    Iterator iterator = updateStore.get().getAll().iterator();
    while (iterator.hasNext()) {
      UpdateInfo info = (UpdateInfo) iterator.next();
      if (policy.get().hasMarker(info)) {
        updateInfoList.add(info);
      }
    }
    return buildCursor(updateInfoList);
  }

  /**
   * Returns a cursor for the provided update id.
   */
  public Cursor queryOne(long updateId) {
    List<UpdateInfo> updateInfoList = new ArrayList<>();
    Optional<UpdateInfo> updateInfoOpt = updateStore.get().get(updateId);
    // A missing or unmarked id yields an empty cursor rather than null or an exception.
    if (updateInfoOpt.isPresent() && policy.get().hasMarker(updateInfoOpt.get())) {
      updateInfoList.add(updateInfoOpt.get());
    }
    return buildCursor(updateInfoList);
  }

  public Cursor buildCursor(List<UpdateInfo> updateInfoList) {
    NekoDirectCursor cursor = new NekoDirectCursor();
    for (UpdateInfo info : updateInfoList) {

      // Fetch the download if it is not in the terminal state
      int dlStatus = info.getSnapshot().getDownloadStatus(0);
      // A snapshot without a download id gives -1, which skips the live lookup.
      long dlId = info.getSnapshot().getDownloadId(-1L);
      Optional<DownloadInfo> download = Optional.absent();
      // A stored status equal to STATUS_FAILED or STATUS_SUCCESSFUL skips the lookup. In that case
      // the row's download columns stay 0 even if the download still exists.
      if (!isTerminalStatus(dlStatus) && dlId != -1L) {
        download = fetchDownload(dlId);
      }

      // Construct the row
      cursor.addUpdateRow(info, download);
    }
    // Rows keep the order of the input list.
    return cursor;
  }

  private static boolean isTerminalStatus(int status) {
    return status == DownloadStatus.STATUS_FAILED.asInt() ||
        status == DownloadStatus.STATUS_SUCCESSFUL.asInt();
  }

  private Optional<DownloadInfo> fetchDownload(long downloadId) {
    // Query the downloader under this process's own identity rather than the caller's.
    long sessionId = Binder.clearCallingIdentity();
    try {
      return downloader.get().getDownloadInfo(downloadId);
    } finally {
      // The identity is restored in finally, so the rest of the call runs as the caller again even
      // if the lookup throws.
      Binder.restoreCallingIdentity(sessionId);
    }
  }
}
