/*
 * Summarises the simple and smart birthday timestamps plus the smart-birthday counter, and records
 * a new birthday on tap. Once attached, it registers changeListener with SharedPreferences, so a
 * write to any TRACKED_KEYS entry re-renders the summary. It also adds a BirthdayLifecycleObserver
 * that unregisters the listener at ON_DESTROY.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import androidx.lifecycle.LifecycleOwner;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.google.common.collect.ImmutableSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class BirthdayPreference extends Preference {
    // Preference keys whose changes refresh the summary.
    private static final Set<String> TRACKED_KEYS = ImmutableSet.of("app_manager/configuration/birthday", "app_manager/configuration/smart_birthday/timestamp", "app_manager/configuration/smart_birthday/counter");
    Provider<SharedPreferences> sharedPreferences;
    private Provider<BirthdayTracker> birthdayTracker;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * temporary listener could be collected and stop firing. The observer also needs this exact
     * instance to unregister.
     */
    final BirthdayChangeListener changeListener = new BirthdayChangeListener();

    class BirthdayChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private BirthdayChangeListener() {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            if (BirthdayPreference.TRACKED_KEYS.contains(str)) {
                BirthdayPreference.this.updateSummary();
            }
        }
    }

    public BirthdayPreference(Context context) {
        super(context);
        this.birthdayTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.BIRTHDAY_TRACKER, context);
        this.sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
        setTitle("Birthday");
        // The preference stores no value of its own; everything it shows comes from
        // BirthdayTracker and SharedPreferences.
        setPersistent(false);
        updateSummary();
    }

    @Override
    protected void onClick() {
        this.birthdayTracker.get().recordBirthday();
        updateSummary();
    }

    private void updateSummary() {
        long birthday = this.birthdayTracker.get().getBirthday();
        long smartBirthdayTimestamp = this.birthdayTracker.get().getSmartBirthdayTimestamp();
        // The counter is read straight from SharedPreferences and is 0 when the key was never
        // written. Both timestamps go to Date as epoch milliseconds, and the pattern includes
        // milliseconds and zone offset. A counter of 3 renders as "( 3 )" after the smart date.
        int i = this.sharedPreferences.get().getInt("app_manager/configuration/smart_birthday/counter", 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        setSummary("simple: " + simpleDateFormat.format(new Date(birthday)) + "\n" + "smart:  " + simpleDateFormat.format(new Date(smartBirthdayTimestamp)) + " ( " + i + " )");
    }

    @Override
    protected void onAttachedToActivity() {
        startTracking();
        updateSummary();
    }

    private void startTracking() {
        // getContext() must be a LifecycleOwner or the cast throws ClassCastException. Each attach
        // adds one more observer.
        this.sharedPreferences.get().registerOnSharedPreferenceChangeListener(this.changeListener);
        ((LifecycleOwner) getContext()).getLifecycle().addObserver(new BirthdayLifecycleObserver(this));
    }
}
