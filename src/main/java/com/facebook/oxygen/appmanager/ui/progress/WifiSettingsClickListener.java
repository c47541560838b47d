/*
 * Click handler that opens the system Wi-Fi settings screen using the helper's context and then
 * logs a flow event for the network settings button.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;

class WifiSettingsClickListener implements View.OnClickListener {

    final InstallProgressDisplayHelper helper;

    WifiSettingsClickListener(InstallProgressDisplayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        Context context = (Context) this.helper.context.get();
        // The activity is started before the event is logged, so an exception from startActivity
        // skips the log.
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        this.helper.eventLogger.logFlowEvent(AppManagerEvents.UiEvents.onNetworkSettingsButtonClicked);
    }
}
