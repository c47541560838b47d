/*
 * Delivers the loaded settings for one package to its activity. A non-null result is rendered and
 * the spinner hidden. A null result closes the screen, and a failure hands the same package back
 * to fetchSettings.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.google.common.util.concurrent.FutureCallback;

class SingleAppSettingsCallback implements FutureCallback<FirstPartySettings> {
    final SingleAppUpdateSettingsActivity activity;
    final String packageName;

    SingleAppSettingsCallback(SingleAppUpdateSettingsActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public void onSuccess(FirstPartySettings settings) {
        // A null result is logged and the activity is finished. The progress bar is not touched,
        // because the screen is closing.
        if (settings == null) {
            DebugLogger.error("SingleAppUpdateSettingsActivity", "First party settings null");
            this.activity.finish();
            return;
        }
        // The settings are rendered before the progress bar is hidden, so the spinner stays up
        // until content is present.
        this.activity.renderSettings(settings);
        this.activity.hideProgressBar();
    }

    @Override
    public void onFailure(Throwable t) {
        DebugLogger.error("SingleAppUpdateSettingsActivity", "Failed to get first party settings", t);
        // packageName is kept on this callback so the failed package can be passed back here.
        this.activity.fetchSettings(this.packageName);
        this.activity.hideProgressBar();
    }
}
