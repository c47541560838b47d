package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Set;

/**
 * Handles the set of updates cancelled for the activity's package. It warns on a null or empty
 * set, then resets the footer or falls back to web depending on the first update's state.
 */
class CancellationCallback implements FutureCallback<Set<UpdateInfo>> {
    final WebInstallActivity activity;

    CancellationCallback(WebInstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Set<UpdateInfo> updateInfos) {
        if (updateInfos == null) {
            // Should not happen, but handle it simply.
            this.activity.errorReporter.get()
                .logWarning(
                    "WebInstallActivity.WebInstallError",
                    "Null cancellations for: " + this.activity.packageName);
            return;
        }

        if (updateInfos.isEmpty()) {
            // No update was cancelled.
            this.activity.errorReporter.get()
                .logWarning(
                    "WebInstallActivity.WebInstallError",
                    "No cancellations for: " + this.activity.packageName);
            return;
        }

        if (updateInfos.size() > 1) {
            // More than one update was cancelled; log them all.
            this.activity.logUpdateInfos(
                "WebInstallActivity.WebInstallError",
                "Multiple cancellations for: " + this.activity.packageName,
                updateInfos);
        }

        // When there are several entries, the one used is whatever the iterator yields first, so
        // the choice depends on the set's iteration order. The remaining entries are only logged
        // above.
        final UpdateInfo cancelledInfo = updateInfos.iterator().next();

        if (cancelledInfo.getState().isFinal()) {
            // The cancelled update is already in a final state.
            this.activity.switchFooterView(false);
        } else {
            // The cancelled update is not in a final state;
            // send the user back to the web fallback.
            this.activity.logUpdateInfos(
                "WebInstallActivity.WebInstallError",
                "Cancelled update with wrong state: " + this.activity.packageName,
                updateInfos);
            // The fallback URL comes from the launching intent's fallbackKey parameter, and the
            // logged reason is "Wrong state".
            this.activity.fallbackToWeb(
                WebInstallActivity.getIntentParam(
                    this.activity.getIntent(), WebInstallContract.fallbackKey),
                "Wrong state");
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // A failed cancel only logs a warning. The footer and screen are left unchanged.
        this.activity.errorReporter.get()
            .logWarning(
                "WebInstallActivity.WebInstallError",
                "Cancel on progress failed for: " + this.activity.packageName);
    }
}
