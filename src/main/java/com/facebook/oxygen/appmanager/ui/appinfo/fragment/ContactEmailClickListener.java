/*
 * Click listener for the contact email that logs a TEXT click named ContactEmail with the
 * fragment's package params, then asks the fragment to compose an email.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.view.View;

import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents;

class ContactEmailClickListener implements View.OnClickListener {
    final AppInfoFragment fragment;

    ContactEmailClickListener(final AppInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.logEvent(
                AppInfoEvents.EventType.CLICK,
                AppInfoEvents.ComponentType.TEXT,
                "ContactEmail",
                this.fragment.getScreenName(),
                this.fragment.getAnalyticsEvent());
        // sendEmail catches launch failures, so a device with no handler for mailto only logs a
        // warning.
        this.fragment.sendEmail();
    }
}
