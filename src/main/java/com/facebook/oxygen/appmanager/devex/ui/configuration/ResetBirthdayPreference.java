/*
 * Tapping this preference calls BirthdayTracker.clearBirthday. It shows a fixed title and summary,
 * stores no value of its own, and resolves the tracker through its provider at tap time rather
 * than at construction.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;

public class ResetBirthdayPreference extends Preference {
    private Provider<BirthdayTracker> birthdayTracker;

    public ResetBirthdayPreference(Context context) {
        super(context);
        this.birthdayTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.BIRTHDAY_TRACKER, context);
        setTitle("Reset Birthday");
        setSummary("Click to reset birthday detection.");
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        this.birthdayTracker.get().clearBirthday();
    }
}
