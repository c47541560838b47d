/*
 * Click handler that calls the helper's action listener retry callback, doing nothing when no
 * listener is set.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final InstallProgressDisplayHelper helper;

    RetryClickListener(InstallProgressDisplayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        if (this.helper.actionListener != null) {
            this.helper.actionListener.onRetryClicked();
        }
    }
}
