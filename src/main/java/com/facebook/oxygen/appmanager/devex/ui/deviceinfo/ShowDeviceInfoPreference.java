/*
 * Opens DeviceInfoActivity when tapped, launching it through ActivityNavigator.startOwnActivity
 * with an explicit Intent built from the preference's own context. The navigator comes from the
 * injected provider at click time, and the title and summary are fixed at construction.
 */
package com.facebook.oxygen.appmanager.devex.ui.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoActivity;
import com.facebook.oxygen.common.activity.ActivityNavigator;

public class ShowDeviceInfoPreference extends Preference {
    private Provider<ActivityNavigator> activityNavigator;

    public ShowDeviceInfoPreference(Context context) {
        super(context);
        this.activityNavigator = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, context);
        setTitle("Show Device Info");
        setSummary("Show preloads information for this device.");
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        this.activityNavigator.get().startOwnActivity(context, new Intent(context, DeviceInfoActivity.class));
    }
}
