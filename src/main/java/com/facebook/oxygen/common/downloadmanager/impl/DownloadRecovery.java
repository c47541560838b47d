/*
 * Restarts or abandons every row in the downloads content provider, depending on whether the
 * injected ConnectivityChecker reports isEnabled. Both paths follow the same steps: query all
 * rows, wrap the cursor in a DownloadInfoReader, turn each row into a DownloadInfo, act on it,
 * close the cursor, then schedule or cancel DownloadIdleService. Dependencies are held as injector
 * providers and resolved by get() each time a method runs.
 */
package com.facebook.oxygen.common.downloadmanager.impl;

import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.downloadmanager.analytics.DownloadAnalyticsLogger;
import com.facebook.oxygen.common.downloadmanager.analytics.DownloadManagerEvents;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfoReader;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;

public class DownloadRecovery {

    private final Provider<Context> context;
    private final Provider<ContentResolver> resolver;
    private final Provider<ConnectivityChecker> downloadConfig;
    private final Provider<JobScheduler> jobScheduler;
    private final Provider<JobSchedulerHelper> clock;
    private InjectionContext injectionContext;

    /**
     * Enters the injector scope only for construction; the finally block leaves the scope even
     * when the constructor throws. The second argument is ignored.
     */
    public static final DownloadRecovery create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DownloadRecovery(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DownloadRecovery(InjectionContext injector) {
        context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
        resolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
        downloadConfig = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECKER, injectionContext);
        jobScheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER, injectionContext);
        clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.JOB_SCHEDULER_HELPER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    public void recoverDownloads() {
        // Decided on every call: an enabled checker resumes each stored download, otherwise each
        // one is cancelled and stored with status 499.
        if (downloadConfig.get().isEnabled()) {
            resumeDownloads();
        } else {
            abandonDownloads();
        }
    }

    public void resumeDownloads() {
        // A null projection, selection and sort return every row, so no download is filtered out
        // here.
        Cursor cursor = resolver.get()
                .query(DownloadContract.DownloadsTable.CONTENT_URI, null, null, null, null);
        // With no cursor the method returns before DownloadIdleService is scheduled.
        if (cursor == null) {
            return;
        }
        try {
            DownloadInfoReader reader = new DownloadInfoReader(resolver.get(), cursor);
            while (cursor.moveToNext()) {
                // readDownloadInfo reads the row the cursor was just moved to, so it has to follow
                // moveToNext.
                DownloadInfo downloadInfo = reader.readDownloadInfo();
                DownloadDispatcher.schedule(context.get(), downloadInfo);
            }
        } finally {
            cursor.close();
        }
        // Runs only after the loop has finished and the cursor is closed; an exception inside the
        // loop skips it.
        DownloadIdleService.schedule(context.get(), jobScheduler.get(), clock.get());
    }

    public void abandonDownloads() {
        Cursor cursor = resolver.get()
                .query(DownloadContract.DownloadsTable.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return;
        }
        // Fetched once and reused for every row.
        DownloadAnalyticsLogger analyticsLogger = DownloadAnalyticsLogger.getInstance(context.get());
        try {
            DownloadInfoReader reader = new DownloadInfoReader(resolver.get(), cursor);
            while (cursor.moveToNext()) {
                DownloadInfo downloadInfo = reader.readDownloadInfo();
                DownloadDispatcher.cancel(context.get(), downloadInfo);
                // The row is cancelled first, then stored with status 499 and a fresh
                // last_modified before logging and broadcasting, so a receiver that queries the
                // row after the broadcast sees the new status.
                downloadInfo.setStatus(499);
                downloadInfo.saveToProvider(context.get());
                analyticsLogger.logDownloadEvent(DownloadManagerEvents.notifyCancelled, downloadInfo);
                downloadInfo.sendCompleteBroadcast(context.get());
            }
        } finally {
            cursor.close();
        }
        // Cancelled once every row is abandoned, matching the scheduling at the end of
        // resumeDownloads.
        DownloadIdleService.cancel(context.get());
    }
}
