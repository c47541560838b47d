/*
 * Handles clicks on the back icon or the not-now button: triggers the activity's back navigation
 * while attached, then logs the not-now click either way.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.view.View;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;

class BackButtonListener implements View.OnClickListener {

    final AppDetailsFragment fragment;

    BackButtonListener(AppDetailsFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
        fragment.landingLogger.logFlowEvent(UiEvents.onNotNowButtonClicked);
    }
}
