/*
 * Receives the zero-rated package list from a single-package request. It shows the install
 * notification for any packages returned, then completes the caller's future.
 */
package com.facebook.oxygen.appmanager.zerorating.updates;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

class SaveCallback implements FutureCallback<ImmutableList<String>> {
    final ZeroRatingUpdater updater;
    final SettableFuture future;


    SaveCallback(ZeroRatingUpdater updater, SettableFuture future) {
        this.updater = updater;
        this.future = future;
    }

    @Override
    public void onSuccess(ImmutableList<String> installUpdateList) {

        // install the zero rating notification if packages are enabled
        if (!installUpdateList.isEmpty()) {
            // An empty result skips the notifier, but the future is still completed below so
            // listeners such as FinishJobRunnable run.
            updater.zeroRatingRecorder.get().notifyInstalledPackages(installUpdateList);
        }

        future.set(installUpdateList);
    }

    @Override
    public void onFailure(Throwable t) {
        // Passing on the failure still completes the future, so the job finishing listener fires
        // on errors too.
        future.setException(t);
    }
}
