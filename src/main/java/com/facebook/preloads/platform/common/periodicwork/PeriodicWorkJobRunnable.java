/*
 * Runnable that first blocks until the service's init gate reports initialization, then hands the
 * job parameters to the service's runJob and, when that returns false, marks the job finished
 * immediately.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.app.job.JobParameters;

class PeriodicWorkJobRunnable implements Runnable {
    final JobParameters parameters;
    final PeriodicWorkJobService service;

    PeriodicWorkJobRunnable(PeriodicWorkJobService service, JobParameters parameters) {
        this.service = service;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        this.service.initGate.get().awaitInitialized();
        if (!this.service.runJob(this.parameters)) {
            this.service.jobFinished(this.parameters, false);
        }
    }
}
