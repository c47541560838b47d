/*
 * Opens the update preferences page for the package this listener was built with, after logging
 * the tap on the header settings icon.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.content.pm.PackageInfo;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoUpdatePreferencesFragment;

/**
 * OnClickListener which shows the update preferences fragment for the given package.
 */
/* package */ class SettingsButtonListener implements View.OnClickListener {

  private final AppInfoActivity activity;
  private final PackageInfo packageInfo;

  /* package */ SettingsButtonListener(AppInfoActivity activity, PackageInfo packageInfo) {
    this.activity = activity;
    // Fixed at construction; AppInfoActivity installs a new listener each time a details page is
    // selected, so this is the package of the last bound details page.
    this.packageInfo = packageInfo;
  }

  @Override
  public void onClick(View v) {
    activity.analyticsLogger.get().logEvent(
        AppInfoAnalyticsLogger.AppInfoEvents.EventType.CLICK,
        AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.IMAGE,
        "SettingsButton",
        AppInfoActivity.TAG,
        activity.buildAnalyticsContext(false));
    // Goes through showFragment, so the page is added over the details page with animation and a
    // back-stack entry, and the header then shows the settings title.
    activity.showFragment(AppInfoUpdatePreferencesFragment.newInstance(packageInfo),
        AppInfoActivity.APP_INFO_UPDATE_PREF_FRAGMENT_TAG);
  }
}
