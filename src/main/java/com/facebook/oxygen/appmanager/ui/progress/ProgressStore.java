package com.facebook.oxygen.appmanager.ui.progress;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableMap;

/**
 * Knows which app is offered alongside another while it installs (the bundled upsell), and keeps
 * the per-package preference under which the offered app's release text is stored.
 */
public class ProgressStore {

    /** Package being installed -> the app offered with it. */
    public static final ImmutableMap<String, String> bundledTargets = ImmutableMap.of(
            "com.facebook.katana", "com.facebook.orca",
            "com.facebook.orca", "com.facebook.katana");

    private static final String PREFS_KEY_PREFIX = "oxygen/appmanager/ui/progress/bundled/";

    private final Provider<SharedPreferences> prefs;
    private InjectionContext scope;

    public static final ProgressStore create(InjectionContext injectionContext, Object unused) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new ProgressStore(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ProgressStore(InjectionContext injectionContext) {
        this.prefs = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean hasBundledEntry(String packageName) {
        return bundledTargets.containsKey(packageName);
    }

    public String getPreferenceKey(String packageName) {
        return PREFS_KEY_PREFIX + packageName;
    }

    /**
     * True while the offered app's release text is stored, that is after its release was fetched
     * and before the user accepted or closed the offer.
     */
    public boolean isEnabledFor(String packageName) {
        String target = bundledTargets.get(packageName);
        return target != null && prefs.get().getAll().get(getPreferenceKey(target)) instanceof String;
    }
}
