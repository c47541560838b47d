package com.facebook.oxygen.appmanager.zerorating.updates;

import android.app.job.JobParameters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.service.OxpJobService;

/**
 * A JobService that runs the zero rating package update routine.
 */
public class ZeroRatingNotificationJobService extends OxpJobService {
    private final Provider<ZeroRatingUpdater> updater =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.ZERO_RATING_UPDATER, this);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returning true keeps the job running after this method returns, until JobFinisher.finish
     * calls jobFinished.
     */
    @Override
    public boolean startWork(final JobParameters params) {
        updater.get().runUpdate(new JobFinisher(params));
        // boolean returned = job stays alive
        return true;
    }

    /**
     * Returning false means a job stopped early by the system is not retried.
     */
    @Override
    public boolean stopWork(final JobParameters params) {
        // no need to clean up
        return false;
    }

    /**
     * Holds the job parameters so the updater can end the job from its executor once the request
     * completes.
     */
    public class JobFinisher {
        private final JobParameters parameters;

        public JobFinisher(JobParameters parameters) {
            this.parameters = parameters;
        }

        public void finish() {
            // The job is not rescheduled
            jobFinished(parameters, false);
        }
    }
}
