/*
 * Loads the first-party settings for one package through the activity's content resolver. It is a
 * Callable, so it runs on whichever executor the activity submits it to.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;

import java.util.concurrent.Callable;

class SingleAppSettingsCallable implements Callable<FirstPartySettings> {
    final SingleAppUpdateSettingsActivity activity;
    final String packageName;

    SingleAppSettingsCallable(SingleAppUpdateSettingsActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public FirstPartySettings call() {
        return loadSettings();
    }

    public FirstPartySettings loadSettings() {
        // Returns whatever FirstPartySettings.load gives back. SingleAppSettingsCallback treats a
        // null result as an error.
        return FirstPartySettings.load(this.activity.contentResolver.get(), this.packageName);
    }
}
