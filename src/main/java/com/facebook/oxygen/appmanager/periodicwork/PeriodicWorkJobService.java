/*
 * Forwards JobScheduler start and stop callbacks to a JobPolicy built in onCreate. onStartJob
 * returns the policy's startJob result, which JobScheduler treats as whether the job's work is
 * still running.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.facebook.debug.log.DebugLogger;

/**
 * Receiver for JobScheduler job callbacks, which are handed to the {@link JobPolicy}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PeriodicWorkJobService extends JobService {
    private JobPolicy jobPolicy;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, in onCreate, before any job callback can arrive.
        jobPolicy = (new JobPolicyFactory(this)).create();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLogger.debug("PeriodicWorkJobService", "onStartJob(): %s", params.toString());
        boolean pending = jobPolicy.startJob(params, this);
        DebugLogger.debug("PeriodicWorkJobService", "onStartJob(): %s ending with jobPending:%s",
                params.toString(), pending);
        return pending;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLogger.debug("PeriodicWorkJobService", "onStopJob(): %s", params.toString());
        // The policy is told about the stop before jobFinished is called.
        jobPolicy.stopJob(params);
        // The job was stopped before it finished.
        DebugLogger.debug("PeriodicWorkJobService", "onStopJob(): %s calling jobFinished", params.toString());
        // jobFinished with false requests no reschedule. Returning true from onStopJob asks
        // JobScheduler to reschedule the job under its retry criteria.
        jobFinished(params, false);
        return true;
    }
}
