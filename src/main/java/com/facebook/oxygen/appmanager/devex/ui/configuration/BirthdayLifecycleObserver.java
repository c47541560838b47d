/*
 * Unregisters a BirthdayPreference's shared-preference listener when the hosting lifecycle reaches
 * ON_DESTROY, pairing with the registration in BirthdayPreference.startTracking.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class BirthdayLifecycleObserver implements LifecycleObserver {
    final BirthdayPreference preference;

    BirthdayLifecycleObserver(BirthdayPreference birthdayPreference) {
        this.preference = birthdayPreference;
    }

    /**
     * Removal only works with the instance that was registered, so this reads the preference's
     * final changeListener field.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void stopTracking() {
        this.preference.sharedPreferences.get().unregisterOnSharedPreferenceChangeListener(this.preference.changeListener);
    }
}
