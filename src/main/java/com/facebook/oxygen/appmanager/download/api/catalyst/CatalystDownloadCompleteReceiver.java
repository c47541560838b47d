package com.facebook.oxygen.appmanager.download.api.catalyst;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class CatalystDownloadCompleteReceiver extends StaticBroadcastReceiver {
    private Set<DownloadCompleteListener> completeListeners;

    @Override
    protected void prepare(Context context) {
        // The logger is kept as a provider and resolved only when a warning is logged.
        errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
        completeListeners = (Set) InjectorRegistry.getInstance(
                BindingIds.BindingKeys.downloadCompleteListeners, context);
    }

    /**
     * Builds a set of actions to be registered via an intent filter.
     * @param actionsBuilder An actions builder to be used to add the
     * desired actions.
     * @return the build actions set.
     */
    @Override
    protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
        return actionsBuilder
                .addAction("com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE")
                .build();
    }

    /**
     * A callback invoked when a particular action has been
     * received by the receiver.
     */
    @Override
    protected void handleIntent(Intent intent) {
        // Checked first because getLongExtra cannot tell a missing extra from a stored -1.
        if (!intent.hasExtra("extra_download_id")) {
            errorReporter.get().logWarning(
                    Extras.DOWNLOAD_COMPLETE_NO_DOWNLOAD_ID,
                    "No download id was provided.");
            return;
        }

        // If the extra exists with a type other than long, the default -1 comes back and is passed
        // on to listeners.
        long id = intent.getLongExtra("extra_download_id", -1);
        DebugLogger.debug(
            TAG,
            "Download complete: %d",
            id);

        // Each listener gets the id in turn. One that throws keeps the remaining ones from
        // running.
        for (DownloadCompleteListener completeListener : completeListeners) {
            completeListener.onDownloadComplete(id);
        }
    }

    /**
     * Error reporter keys used throughout this class.
     */
    private final static class Extras {
        private final static String DOWNLOAD_COMPLETE_NO_DOWNLOAD_ID =
                "CatalystDownloadCompleteReceiver_NO_DOWNLOAD_ID";

        private Extras() {
            // Not used
        }
    }

    private final static String TAG = "CatalystDownloadCompleteReceiver";

    private Provider<ErrorLogger> errorReporter;
}
