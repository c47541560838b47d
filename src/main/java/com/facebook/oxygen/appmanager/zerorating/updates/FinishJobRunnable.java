/*
 * Runs when an update request completes. It reschedules the notification job while packages remain
 * pending, then ends the current job without a retry.
 */
package com.facebook.oxygen.appmanager.zerorating.updates;

class FinishJobRunnable implements Runnable {
    final ZeroRatingUpdater updater;
    final ZeroRatingNotificationJobService.JobFinisher jobFinisher;

    FinishJobRunnable(ZeroRatingUpdater updater, ZeroRatingNotificationJobService.JobFinisher jobFinisher) {
        this.jobFinisher = jobFinisher;
        this.updater = updater;
    }

    @Override
    public void run() {
        // Schedule another notification while packages are still pending
        updater.scheduleNotificationIfNeeded();
        jobFinisher.finish();
    }
}
