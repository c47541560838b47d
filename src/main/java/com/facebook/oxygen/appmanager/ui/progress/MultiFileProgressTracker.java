/*
 * Multi-file ProgressTracker that relays listener registration to the MultiFileDownloader and
 * copies its aggregate status, reason and sizes into a DownloadProgress. ProgressTrackerProvider
 * chooses it whenever an update's snapshot carries a multi-file download id. The downloader is a
 * lazy provider, resolved on each get call.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;

public class MultiFileProgressTracker implements ProgressTracker {
    private final Provider<MultiFileDownloader> downloadStore;
    private InjectionContext scope;

    /**
     * Factory for the injector that builds the tracker inside the given scope; the finally block
     * keeps scope entry and exit paired if construction throws.
     */
    public static final MultiFileProgressTracker create(InjectionContext injectionContext, Object unused) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new MultiFileProgressTracker(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public MultiFileProgressTracker(InjectionContext injectionContext) {
        this.downloadStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    @Override
    public void addListener(long downloadInfoId, ProgressEvents.ProgressListener listener) {
        this.downloadStore.get().addListener(downloadInfoId, listener);
    }

    @Override
    public void removeListener(long downloadInfoId, ProgressEvents.ProgressListener listener) {
        this.downloadStore.get().removeListener(downloadInfoId, listener);
    }

    @Override
    public void refreshProgress(DownloadProgress progress) {
        // The id held by the progress object is treated here as a multi-file download id.
        MultiFileDownloadInfo multiFileInfo =
            this.downloadStore.get().getMultiFileDownload(progress.getDownloadId());
        // The multi-file record offers no metered flag here, so false is always stored, and
        // isAllowedOverMetered on the result always reads false after this refresh.
        progress.update(
            multiFileInfo.status.asInt(),
            multiFileInfo.reason.asInt(),
            false,
            multiFileInfo.totalSize,
            multiFileInfo.currentSize);
    }

}
