/*
 * Tapping wipes the stored dogfooder identity: uid, access token, override uid, token timestamp
 * and package name are cleared in one editor chain and applied by a single commit. super.onClick
 * runs first, so the base Preference click handling still happens.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;

public class ClearDogfooderTokenPreference extends Preference {
    private Provider<DogfooderSettings> dogfooderSettings;

    public ClearDogfooderTokenPreference(Context context) {
        super(context);
        this.dogfooderSettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_SETTINGS, context);
        setTitle("Clear dogfooder token");
        setSummary("Clears dogfooder token.");
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        super.onClick();
        this.dogfooderSettings.get().edit2().clearUid().clearAccessToken().clearOverrideUid().clearAccessTokenTimestamp().clearPackageName().commit();
    }
}
