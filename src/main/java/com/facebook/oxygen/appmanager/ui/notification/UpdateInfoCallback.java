/*
 * Future callback that hands the result of an update lookup back to the activity, or, on failure,
 * logs the error under the UpdateActivity tag and closes the activity.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

class UpdateInfoCallback implements FutureCallback<Optional<UpdateInfo>> {
    final UpdateActivity activity;

    UpdateInfoCallback(UpdateActivity updateActivity) {
        this.activity = updateActivity;
    }

    @Override
    public void onSuccess(Optional<UpdateInfo> optional) {
        // The Optional is passed through unchanged, so an absent update is left to the activity
        // and is not treated as a failure.
        this.activity.onUpdateInfoLoaded(optional);
    }

    @Override
    public void onFailure(Throwable th) {
        ((ErrorLogger) ServiceLocator.getInstance(5, ErrorReportingModule.ResourceIds.tertiaryId, this.activity.injector)).logError("UpdateActivity", th);
        // Finishing after the log leaves no screen open that is waiting on data that will not
        // arrive.
        this.activity.finish();
    }
}
