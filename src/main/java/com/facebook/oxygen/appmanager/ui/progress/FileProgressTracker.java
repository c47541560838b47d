/*
 * Single-file ProgressTracker that relays listener registration to the FileDownloader and copies
 * that downloader's info for a download id into a DownloadProgress. The downloader is resolved
 * lazily from the injector, so it is looked up on first use rather than at construction.
 * ProgressTrackerProvider hands this tracker out when an update has no multi-file download id.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;

public class FileProgressTracker implements ProgressTracker {
    private final Provider<FileDownloader> fileDownloader;
    private InjectionContext scope;

    /**
     * Factory for the injector: the constructor runs inside the given scope, and the finally block
     * exits it even if construction throws, keeping enter and exit calls paired.
     */
    public static final FileProgressTracker create(InjectionContext injectionContext, Object unused) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new FileProgressTracker(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public FileProgressTracker(InjectionContext injectionContext) {
        // The provider defers creating the FileDownloader until get is first called.
        this.fileDownloader = InjectorRegistry.getLazy(BindingIds.BindingKeys.FILE_DOWNLOADER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    @Override
    public void addListener(long downloadInfoId, ProgressEvents.ProgressListener listener) {
        this.fileDownloader.get().addListener(downloadInfoId, listener);
    }

    @Override
    public void removeListener(long downloadInfoId, ProgressEvents.ProgressListener listener) {
        this.fileDownloader.get().removeListener(downloadInfoId, listener);
    }

    @Override
    public void refreshProgress(DownloadProgress progress) {
        // Looks up the record by the id stored in the progress object and casts the looked-up
        // value to DownloadInfo.
        DownloadInfo downloadInfo =
            (DownloadInfo) this.fileDownloader.get().getDownloadInfo(progress.getDownloadId()).get();
        // The download record's metered permission is copied through as reported.
        progress.update(
            downloadInfo.status.asInt(),
            downloadInfo.reason.asInt(),
            downloadInfo.allowOverMetered,
            downloadInfo.totalSize,
            downloadInfo.currentSize);
    }
}
