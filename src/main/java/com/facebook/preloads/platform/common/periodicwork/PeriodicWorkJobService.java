package com.facebook.preloads.platform.common.periodicwork;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.InitGate;

import java.util.concurrent.Executor;

/**
 * Runs the periodic work jobs of {@link PeriodicWorkJobScheduler}. Each start waits for the app
 * to finish initializing, off the main thread.
 */
public class PeriodicWorkJobService extends JobService {
    Provider<InitGate> initGate;
    private Provider<PeriodicWorkJobScheduler> scheduler;
    private Provider<Executor> executor;

    @Override
    public void onCreate() {
        super.onCreate();
        initGate = InjectorRegistry.getProvider(BindingKeys.initGate, this);
        scheduler = InjectorRegistry.getProvider(BindingKeys.PERIODIC_WORK_JOB_SCHEDULER_ID, this);
        executor = InjectorRegistry.getProvider(BindingKeys.EXECUTOR, this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.get().execute(new PeriodicWorkJobRunnable(this, params));
        return true;
    }

    /** False when the job has nothing left to run, so the runnable finishes it. */
    boolean runJob(JobParameters params) {
        return scheduler.get().onStartJob(params, this);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return scheduler.get().onStopJob(params);
    }
}
