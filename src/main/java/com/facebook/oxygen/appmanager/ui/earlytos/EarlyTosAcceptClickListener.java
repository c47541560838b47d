/*
 * Handles a tap on the early-TOS accept button. Unless the early TOS state already reports pending
 * for the app's package, it logs the accepted event, records acceptance for that package and then
 * notifies the callbacks.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.content.Context;
import android.view.View;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.google.common.collect.ImmutableMap;

class EarlyTosAcceptClickListener implements View.OnClickListener {
    final AppDetails appDetails;
    final ImmutableMap analyticsExtras;
    final Context context;
    final String flowUuid;
    final EarlyTosController owner;
    final EarlyTosCallbacks callbacks;

    EarlyTosAcceptClickListener(
            EarlyTosController controller,
            AppDetails appDetails,
            ImmutableMap analyticsExtras,
            Context context,
            String flowUuid,
            EarlyTosCallbacks callbacks) {
        this.owner = controller;
        this.appDetails = appDetails;
        this.analyticsExtras = analyticsExtras;
        this.context = context;
        this.flowUuid = flowUuid;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View v) {
        // When the state reports pending, the tap does nothing except write a debug message, so
        // nothing is logged, recorded or reported.
        if (owner.tosStateProvider.get().isEarlyTosPending(appDetails.getPackageName())) {
            DebugLogger.debug(EarlyTosState.class, "tosDialog acceptButton.onClick pressed twice!");
            return;
        }
        // Logging comes before recording acceptance. The callback runs last, after the state has
        // been updated.
        owner.logEvent(AppManagerEvents.UiEvents.earlyTosAccepted, analyticsExtras, context, appDetails, flowUuid);
        owner.tosStateProvider.get().markEarlyTosAccepted(appDetails.getPackageName());
        callbacks.onAccepted();
    }
}
