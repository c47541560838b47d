/*
 * On the observed lifecycle's ON_DESTROY, cancels the preference's pending retry and unregisters
 * its shared-preference listener.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class RetryLifecycleObserver implements LifecycleObserver {
    final QueuedInstallRetryPreference preference;

    RetryLifecycleObserver(QueuedInstallRetryPreference preference) {
        this.preference = preference;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void stopTracking() {
        // Removing the retry when we are not attached anymore.
        preference.cancelRetry();

        // Removing the preference listener
        ((SharedPreferences) preference.sharedPreferences.get())
                .unregisterOnSharedPreferenceChangeListener(preference.preferenceListener);
    }
}
