/*
 * Handles taps on AppInfoActivity's header back arrow by logging the click and then performing the
 * activity's normal back navigation.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.view.View;

import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;

/**
 * OnClickListener which attempts to backtrack out of the current page within the AppInfoActivity
 */
class BackButtonListener implements View.OnClickListener {

  final AppInfoActivity activity;

  /* package */ BackButtonListener(AppInfoActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.analyticsLogger.get().logEvent(
        AppInfoAnalyticsLogger.AppInfoEvents.EventType.CLICK,
        AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.IMAGE,
        "BackButton",
        AppInfoActivity.TAG,
        activity.buildAnalyticsContext(false));
    // Behaves like the system back key: pops the top page, or leaves the activity from the first
    // page.
    activity.onBackPressed();
  }
}
