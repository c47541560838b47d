/*
 * Click handler that runs only when the display helper has an action listener: it calls the
 * listener's retry callback, asks the progress bar to announce focus, and logs a flow event.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;

class CancelClickListener implements View.OnClickListener {

    final InstallProgressDisplayHelper helper;

    CancelClickListener(InstallProgressDisplayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View v) {
        // With no action listener set, the click does nothing at all, including the analytics
        // event.
        if (this.helper.actionListener != null) {
            this.helper.actionListener.onRetryClicked();
            this.helper.progressBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            this.helper.eventLogger.logFlowEvent(AppManagerEvents.UiEvents.onUseMobileButtonClicked);
        }
    }
}
