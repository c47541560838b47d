/*
 * When the owning lifecycle reaches ON_DESTROY, unregisters the DogfooderChangeListener that
 * CheckDogfooderStatusPreference registered on attach. It passes the same instance from the
 * preference's changeListener field so SharedPreferences can match and remove it.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class CheckDogfooderLifecycleObserver implements LifecycleObserver {
    final CheckDogfooderStatusPreference preference;

    CheckDogfooderLifecycleObserver(CheckDogfooderStatusPreference checkDogfooderStatusPreference) {
        this.preference = checkDogfooderStatusPreference;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void stopTracking() {
        this.preference.sharedPreferences.get().unregisterOnSharedPreferenceChangeListener(this.preference.changeListener);
    }
}
