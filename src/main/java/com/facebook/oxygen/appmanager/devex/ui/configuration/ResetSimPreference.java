/*
 * Tapping this preference calls SimTracker.clearSimState. It keeps no value of its own, and the
 * tracker instance is obtained from the injected provider only when clicked.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;

public class ResetSimPreference extends Preference {
    private Provider<SimTracker> simTracker;

    public ResetSimPreference(Context context) {
        super(context);
        this.simTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, context);
        setTitle("Reset Sim");
        setSummary("Click to reset sim detection.");
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        this.simTracker.get().clearSimState();
    }
}
