/*
 * On the hosting lifecycle's ON_DESTROY, removes the SimChangeListener that
 * SimPreference.startTracking registered. It uses the same instance held in the preference's
 * changeListener field.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class SimLifecycleObserver implements LifecycleObserver {
    final SimPreference preference;

    SimLifecycleObserver(SimPreference simPreference) {
        this.preference = simPreference;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void stopTracking() {
        this.preference.sharedPreferences.get().unregisterOnSharedPreferenceChangeListener(this.preference.changeListener);
    }
}
