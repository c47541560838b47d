/*
 * Shows the dogfooder identity stored in DogfooderSettings as a summary, and on tap asks
 * SsoSessionWorker for a login checkpoint. On attach it registers changeListener with
 * SharedPreferences, so an edit to any DogfooderSettings key re-renders the summary, and a
 * CheckDogfooderLifecycleObserver unregisters it at ON_DESTROY. The constructor does not build the
 * summary, so there is none until the preference is attached.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import androidx.lifecycle.LifecycleOwner;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.appmanager.sso.SsoSessionWorker;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

public class CheckDogfooderStatusPreference extends Preference {
    // Preference keys whose changes refresh the summary.
    private static final ImmutableSet<String> TRACKED_KEYS = DogfooderSettings.allKeys;
    Provider<SharedPreferences> sharedPreferences;
    /**
     * Held in a field because SharedPreferences keeps listeners weakly and the lifecycle observer
     * needs this exact instance.
     */
    final DogfooderChangeListener changeListener = new DogfooderChangeListener();
    private Provider<DogfooderSettings> dogfooderSettings;
    private Provider<SsoSessionWorker> ssoSessionWorker;

    class DogfooderChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private DogfooderChangeListener() {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (CheckDogfooderStatusPreference.TRACKED_KEYS.contains(key)) {
                CheckDogfooderStatusPreference.this.updateSummary();
            }
        }
    }

    public CheckDogfooderStatusPreference(Context context) {
        super(context);
        this.sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
        this.dogfooderSettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_SETTINGS, context);
        this.ssoSessionWorker = InjectorRegistry.getProvider(BindingIds.BindingKeys.SSO_SESSION_WORKER, context);
        setTitle("Check Dogfooder Status");
        setPersistent(false);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        startTracking();
        updateSummary();
    }

    @Override
    protected void onClick() {
        super.onClick();
        // A tap does not touch the summary directly; it refreshes only if tracked keys are later
        // written.
        this.ssoSessionWorker.get().notifyLoginCheckpoint();
    }

    private void updateSummary() {
        String summary;
        // Every getter here is passed null. A non-empty override uid comes first on its own line,
        // and the token check then appends either a login hint or the uid and source package. With
        // override "42", a token present, uid "7" and package "p", the summary is "Override set!
        // Uid = 42\nDogfooder 7\n(from p)".
        String overrideUid = this.dogfooderSettings.get().getOverrideUid(null);
        if (Strings.isNullOrEmpty(overrideUid)) {
            summary = "";
        } else {
            summary = "Override set! Uid = " + overrideUid + "\n";
        }
        if (Secret.isNullOrEmpty(this.dogfooderSettings.get().getAccessToken(null))) {
            summary = summary + "No dogfooder access token. To override, log in from other 1p app in the same build variant, e.g: " + DebugFlags.EXAMPLE_FIRST_PARTY_APP;
        } else {
            String packageName = this.dogfooderSettings.get().getPackageName(null);
            summary = summary + StringUtils.format("Dogfooder %s\n(from %s)", this.dogfooderSettings.get().getUid(null), packageName);
        }
        setSummary(summary);
    }

    private void startTracking() {
        this.sharedPreferences.get().registerOnSharedPreferenceChangeListener(this.changeListener);
        ((LifecycleOwner) getContext()).getLifecycle().addObserver(new CheckDogfooderLifecycleObserver(this));
    }
}
