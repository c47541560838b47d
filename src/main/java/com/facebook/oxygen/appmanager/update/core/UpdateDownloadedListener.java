/*
 * Screens finished downloads and forwards only those tagged with an update_id extra to the update
 * service client, by download id. Downloads without that extra, or that also carry a
 * multifile_download_id, are logged and dropped here, so one part of a multifile download never
 * signals completion on its own.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.DownloadCompleteListener;
import com.facebook.oxygen.appmanager.download.DownloadInfo;

public class UpdateDownloadedListener implements DownloadCompleteListener {
  private InjectionContext injectionContext;

  /**
   * The second argument is ignored; this factory only wraps the constructor.
   */
  public static final UpdateDownloadedListener create(InjectionContext injector, Object unused) {
    return new UpdateDownloadedListener(injector);
  }

  public UpdateDownloadedListener(InjectionContext injector) {
    this.injectionContext = new InjectionContext(1, injector);
  }

  @Override
  public void onDownloadComplete(DownloadInfo downloadInfo) {
    DebugLogger.debug("UpdateDownloadedListener", "onDownloadComplete()");
    // Downloads started by other parts of the app have no update_id, so they stop at this check.
    if (!downloadInfo.extras.containsKey("update_id")) {
      DebugLogger.debug("UpdateDownloadedListener",
          "onDownloadComplete() Not intended for UpdateManager: no updateId");
      return;
    }
    // This check comes after the update_id check, so a multifile part is only dropped once it is
    // known to belong to an update.
    if (downloadInfo.extras.containsKey("multifile_download_id")) {
      DebugLogger.debug("UpdateDownloadedListener",
          "onDownloadComplete() Download is part of a multifile download.");
      return;
    }
    ((UpdateServiceClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_MANAGER2, this.injectionContext)).sendDownloadComplete(downloadInfo.downloadId);
  }
}
