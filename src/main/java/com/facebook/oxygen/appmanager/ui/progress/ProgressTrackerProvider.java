/*
 * Picks which ProgressTracker serves an update: the multi-file tracker when the update's snapshot
 * records a multi-file download id, the single-file tracker otherwise. Both trackers are lazy
 * providers, so only the chosen one is resolved, on each call. The create factory builds this
 * provider inside the given injection scope and always leaves it afterwards.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

public class ProgressTrackerProvider {
    private final Provider<MultiFileProgressTracker> multiFileTracker;
    private final Provider<FileProgressTracker> fileTracker;
    private InjectionContext scope;

    public static final ProgressTrackerProvider create(InjectionContext injectionContext, Object unused) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new ProgressTrackerProvider(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ProgressTrackerProvider(InjectionContext injectionContext) {
        this.multiFileTracker = InjectorRegistry.getLazy(BindingIds.BindingKeys.MULTI_FILE_PROGRESS_TRACKER, this.scope);
        this.fileTracker = InjectorRegistry.getLazy(BindingIds.BindingKeys.FILE_PROGRESS_TRACKER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public ProgressTracker chooseTracker(UpdateInfo updateInfo) {
        // -1 is passed as the value standing for no multi-file download and is compared against
        // below.
        final long multiFileInfoId = updateInfo.getSnapshot().getMultifileDownloadId(-1L);
        DebugLogger.debug("DownloadProgressTracker", "Choosing implementation for MFID = %d",
                multiFileInfoId);

        // Any id other than -1, zero and negatives included, selects the multi-file tracker.
        if (multiFileInfoId != -1L) {
            DebugLogger.debug("DownloadProgressTracker", "Chose MultiFileDownloadProgressTracker");
            return this.multiFileTracker.get();
        } else {
            DebugLogger.debug("DownloadProgressTracker", "Chose FileDownloadProgressTracker");
            return this.fileTracker.get();
        }
    }

}
