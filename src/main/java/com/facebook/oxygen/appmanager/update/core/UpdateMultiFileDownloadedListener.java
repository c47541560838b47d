/*
 * Forwards multi-file download completions to the update service. A download whose extras hold an
 * "update_id" key is passed on by its multiFileDownloadId to the UpdateServiceClient bound at slot
 * 0. Any other download is only logged and then ignored.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadCompleteListener;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;

public class UpdateMultiFileDownloadedListener implements MultiFileDownloadCompleteListener {
    private InjectionContext injectionContext;

    public static final UpdateMultiFileDownloadedListener create(InjectionContext injectorLike, Object unused) {
        return new UpdateMultiFileDownloadedListener(injectorLike);
    }

    public UpdateMultiFileDownloadedListener(InjectionContext injector) {
        // One slot for the single UPDATE_MANAGER2 lookup.
        this.injectionContext = new InjectionContext(1, injector);
    }

    @Override
    public void onComplete(MultiFileDownloadInfo multiFileDownloadInfo) {
        DebugLogger.debug("UpdateMultiFileDownloadedListener", "onMultiFileDownloadComplete()");
        // Only the key's presence is checked here, and its value is never read. The download id is
        // what gets forwarded.
        if (!multiFileDownloadInfo.extras.containsKey("update_id")) {
            DebugLogger.debug("UpdateMultiFileDownloadedListener", "onMultiFileDownloadComplete() Not intended for UpdateManager: no updateId");
        } else {
            ((UpdateServiceClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_MANAGER2, this.injectionContext)).sendMultifileDownloadComplete(multiFileDownloadInfo.multiFileDownloadId);
        }
    }
}
