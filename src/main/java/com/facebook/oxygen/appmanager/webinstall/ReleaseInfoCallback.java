package com.facebook.oxygen.appmanager.webinstall;

import android.content.Intent;
import android.view.View;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Hides the progress bar and hands the release info lookup
 * result to the activity.
 */
class ReleaseInfoCallback implements FutureCallback<Optional<ReleaseInfo>> {
    final Intent intent;
    final WebInstallActivity activity;

    ReleaseInfoCallback(WebInstallActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Both paths update a view, so this callback must be delivered on the main thread.
     */
    @Override
    public void onSuccess(Optional<ReleaseInfo> releaseInfo) {
        // Hide progress bar
        this.activity.progressBar.setVisibility(View.GONE);
        // The progress bar is hidden before delegating, so it is gone even if the handler throws.
        // An absent ReleaseInfo is passed on as is.
        this.activity.handleReleaseInfo(releaseInfo, this.intent);
    }

    @Override
    public void onFailure(Throwable t) {
        // Hide progress bar
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.onReleaseFetchFailed(t);
    }
}
