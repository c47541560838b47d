/*
 * Records that the user has clicked the mobile-data checkbox, so later text refreshes stop forcing
 * it back to checked.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.view.View;

class MobileDataCheckListener implements View.OnClickListener {

    final AppDetailsFragment fragment;

    MobileDataCheckListener(AppDetailsFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        fragment.mobileDataChecked = true;
    }
}
