/*
 * Summarises the first and latest SIM operator recorded by SimTracker together with the live
 * TelephonyManager SIM state, and polls the SIM state on tap. The summary is rebuilt at
 * construction, after each tap and on attach. It is also rebuilt whenever SharedPreferences
 * reports a change to a TRACKED_KEYS entry, through changeListener, which startTracking registers
 * and a SimLifecycleObserver removes at ON_DESTROY.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LifecycleOwner;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SimPreference extends Preference {
    // Preference keys whose changes refresh the summary.
    private static final Set<String> TRACKED_KEYS = ImmutableSet.of("app_manager/configuration/first_sim/operator", "app_manager/configuration/first_sim/operator_name", "app_manager/configuration/latest_sim/operator", "app_manager/configuration/latest_sim/operator_name");
    Provider<SharedPreferences> sharedPreferences;
    private Provider<SimTracker> simTracker;
    private Provider<TelephonyManager> telephonyManager;
    /**
     * A field rather than a local, because SharedPreferences keeps listeners only weakly and the
     * observer must unregister this same instance.
     */
    final SimChangeListener changeListener = new SimChangeListener();

    class SimChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SimChangeListener() {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            if (SimPreference.TRACKED_KEYS.contains(str)) {
                SimPreference.this.updateSummary();
            }
        }
    }

    public SimPreference(Context context) {
        super(context);
        this.simTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, context);
        this.telephonyManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.TELEPHONY_MANAGER, context);
        this.sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
        setTitle("Sim Info");
        setPersistent(false);
        updateSummary();
    }

    @Override
    protected void onClick() {
        // Polling first means updateSummary reads the tracker's data after the poll rather than
        // before it.
        this.simTracker.get().pollSimState();
        updateSummary();
    }

    private void updateSummary() {
        Optional<SimInfo> firstSim = this.simTracker.get().getFirstSim();
        Optional<SimInfo> latestSim = this.simTracker.get().getLatestSim();
        // The SIM state is read live on each call, unlike the two stored SIM records, so the third
        // line can disagree with the first two.
        int simState = this.telephonyManager.get().getSimState();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("first sim: ");
        if (firstSim.isPresent()) {
            SimInfo simInfo = firstSim.get();
            stringBuilder.append("operator=" + simInfo.operator + ", name=" + simInfo.operatorName);
        } else {
            stringBuilder.append("<none>");
        }
        stringBuilder.append("\n");
        stringBuilder.append("lastest sim: ");
        if (latestSim.isPresent()) {
            SimInfo simInfo2 = latestSim.get();
            stringBuilder.append("operator=" + simInfo2.operator + ", name=" + simInfo2.operatorName);
        } else {
            stringBuilder.append("<none>");
        }
        stringBuilder.append("\n");
        stringBuilder.append("sim state: ");
        // Values 0 through 5 are labelled with the names of TelephonyManager's SIM_STATE
        // constants. Any other value prints as the raw integer, so 7 shows as "sim state: 7".
        switch (simState) {
            case 0:
                stringBuilder.append("UNKNOWN");
                break;
            case 1:
                stringBuilder.append("ABSENT");
                break;
            case 2:
                stringBuilder.append("PIN_REQUIRED");
                break;
            case 3:
                stringBuilder.append("PUK_REQUIRED");
                break;
            case 4:
                stringBuilder.append("NETWORK_LOCKED");
                break;
            case 5:
                stringBuilder.append("READY");
                break;
            default:
                stringBuilder.append(simState);
                break;
        }
        setSummary(stringBuilder.toString());
    }

    @Override
    protected void onAttachedToActivity() {
        startTracking();
        updateSummary();
    }

    private void startTracking() {
        // Requires getContext() to implement LifecycleOwner, otherwise the cast throws. Every
        // attach adds one more observer.
        this.sharedPreferences.get().registerOnSharedPreferenceChangeListener(this.changeListener);
        ((LifecycleOwner) getContext()).getLifecycle().addObserver(new SimLifecycleObserver(this));
    }
}
