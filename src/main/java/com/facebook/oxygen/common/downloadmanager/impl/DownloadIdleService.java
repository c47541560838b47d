/*
 * Two jobs share this service class, and startWork tells them apart by job id. The periodic idle
 * job deletes the file and the row of each download marked deleted. DownloadDispatcher schedules
 * the network job when it holds a download; that job hands all held downloads back to
 * DownloadDispatcher.resumeHeld, which schedules each one again and may hold it again. Both jobs
 * do all their work inside startWork and then return false.
 */
package com.facebook.oxygen.common.downloadmanager.impl;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.service.OxpJobService;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Idle-time job that purges the downloads marked deleted: their files and their rows. Its network
 * job dispatches again the downloads held for a network once that network is there.
 */
public class DownloadIdleService extends OxpJobService {
    private static final int JOB_ID = JobSchedulerId.DOWNLOAD_MANAGER_IDLE_JOB_ID.jobId();
    /**
     * A separate id lets the network job be replaced or kept without touching the periodic job,
     * because JobScheduler.schedule replaces a pending job that has the same id.
     */
    private static final int NETWORK_JOB_ID = JobSchedulerId.DOWNLOAD_MANAGER_NETWORK_JOB_ID.jobId();

    /** Schedules the periodic job unless it is already pending. */
    public static void schedule(Context context, JobScheduler jobScheduler, JobSchedulerHelper helper) {
        // Returning early keeps the timing of a periodic job that is already pending; scheduling
        // again with the same id would replace it.
        if (helper.hasPendingJob(JOB_ID)) {
            return;
        }
        jobScheduler.schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(context, DownloadIdleService.class))
                        .setRequiresDeviceIdle(true)
                        .setPeriodic(TimeUnit.HOURS.toMillis(12))
                        .build());
    }

    /** Waits for a network of this JobInfo type; a pending wait for any network is kept. */
    static void scheduleNetwork(Context context, int networkType) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        JobInfo pending = jobScheduler.getPendingJob(NETWORK_JOB_ID);
        // A pending wait for any network already runs on every connection, and resumeHeld checks
        // each download's own requirement again. Replacing that wait with an unmetered-only one
        // would leave downloads that need any network held while only a metered network is up.
        if (pending != null && pending.getNetworkType() == JobInfo.NETWORK_TYPE_ANY) {
            return;
        }
        jobScheduler.schedule(
                new JobInfo.Builder(NETWORK_JOB_ID, new ComponentName(context, DownloadIdleService.class))
                        .setRequiredNetworkType(networkType)
                        .build());
    }

    /**
     * Cancels only the periodic idle job; a pending network job stays scheduled.
     */
    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean startWork(JobParameters parameters) {
        // The network job does no purging. resumeHeld queries and reschedules every held row
        // synchronously before this returns.
        if (parameters.getJobId() == NETWORK_JOB_ID) {
            DownloadDispatcher.resumeHeld(this);
            return false;
        }
        ContentResolver resolver = getContentResolver();
        // Only two columns are selected, so column 0 below is the row id and column 1 is the file
        // path.
        Cursor cursor = resolver.query(
                DownloadContract.DownloadsTable.CONTENT_URI,
                new String[] {"id", "local_file_name"},
                "deleted = ?",
                new String[] {"1"},
                null);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(1);
                if (fileName != null) {
                    // The result of File.delete is not checked; the row is removed either way.
                    new File(fileName).delete();
                }
                // Deleting through the row's own uri also makes the provider drop that download's
                // request headers.
                resolver.delete(
                        ContentUris.withAppendedId(
                                DownloadContract.DownloadsTable.CONTENT_URI, cursor.getLong(0)),
                        null,
                        null);
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    @Override
    public boolean stopWork(JobParameters parameters) {
        return false;
    }
}
