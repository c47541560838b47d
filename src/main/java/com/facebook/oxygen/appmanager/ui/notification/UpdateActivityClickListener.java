/*
 * Click listener that sends any tap on the view it is attached to into the activity's update
 * approval, whichever view was clicked.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.view.View;

class UpdateActivityClickListener implements View.OnClickListener {
    final UpdateActivity activity;

    UpdateActivityClickListener(UpdateActivity updateActivity) {
        this.activity = updateActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.approveUpdate();
    }
}
