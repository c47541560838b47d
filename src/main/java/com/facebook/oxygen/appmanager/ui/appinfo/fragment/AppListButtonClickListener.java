/*
 * Click listener for the app-list button that logs a BUTTON click named AppListButton with the
 * fragment's package params, then asks the fragment to notify its listener.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.view.View;

import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents;

class AppListButtonClickListener implements View.OnClickListener {
    final AppInfoFragment fragment;

    AppListButtonClickListener(final AppInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.logEvent(
                AppInfoEvents.EventType.CLICK,
                AppInfoEvents.ComponentType.BUTTON,
                "AppListButton",
                fragment.getScreenName(),
                fragment.getAnalyticsEvent());
        // Logging comes first, so the click is recorded even when the fragment's listener is null.
        this.fragment.notifyAppListButtonClicked();
    }
}
