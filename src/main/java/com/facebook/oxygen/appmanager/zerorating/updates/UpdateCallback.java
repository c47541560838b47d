/*
 * Receives the zero-rated packages found on a full scan and adds them to the pending queue. It
 * schedules the notification job if none is queued, then completes the future.
 */
package com.facebook.oxygen.appmanager.zerorating.updates;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

class UpdateCallback implements FutureCallback<ImmutableList<String>> {
    final ZeroRatingUpdater updater;
    final SettableFuture future;


    UpdateCallback(ZeroRatingUpdater updater, SettableFuture future) {
        this.updater = updater;
        this.future = future;
    }

    @Override
    public void onSuccess(ImmutableList<String> installUpdateList) {
        updater.notifiedPackages.get().addPendingPackages(installUpdateList);

        // A queued job reschedules itself through FinishJobRunnable when it finishes, so
        // scheduling again here is skipped.
        if (!updater.jobScheduler.get().hasPendingNotification()) {
            updater.scheduleNotificationIfNeeded();
        }
        future.set(installUpdateList);
    }

    @Override
    public void onFailure(Throwable t) {
        future.setException(t);
    }
}
