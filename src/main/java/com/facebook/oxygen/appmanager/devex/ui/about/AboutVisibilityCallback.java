/*
 * Receives the gate's outcome for the About screen. On success it fills the screen with the full
 * About preferences and attaches the banner helper. On failure it adds only a version row and an
 * origin row.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.preference.PreferenceScreen;

import com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoVisibilityGate;

/**
 * Populates the preference screen depending on the visibility callback.
 */
class AboutVisibilityCallback implements
    DeviceInfoVisibilityGate.VisibilityListener {
  final AboutActivity activity;
  final PreferenceScreen screen;

  AboutVisibilityCallback(
      AboutActivity activity, PreferenceScreen screen) {
    this.activity = activity;
    this.screen = screen;
  }

  @Override
  public void onSuccess() {
    activity.uploadPreference.get()
        .populateScreen(activity.getPreferenceManager(), screen);
    activity.lifecycleHelper.get().attach(activity);
  }

  @Override
  public void onFailure(int freeBuild) {
    // The order of these calls sets the display order: version first, then origin. The gate's int
    // is shown inside the version summary.
    screen.addPreference(activity.addVersionPreference(freeBuild));
    screen.addPreference(activity.addOriginPreference());
  }
}
