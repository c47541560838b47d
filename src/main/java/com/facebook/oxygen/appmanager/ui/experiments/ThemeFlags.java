/*
 * Reads theme experiments whose lookups take the caller's dark-mode state as an extra argument:
 * two booleans with fallback false and a theme level with fallback 12.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class ThemeFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final ThemeFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new ThemeFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    ThemeFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isDarkModeEnabled(boolean isDarkMode) {
        // isDarkMode becomes 1 for true and 0 for false and is passed as the second argument of
        // the four-argument getBoolean. The provider therefore receives the mode along with the
        // key, for example getBoolean(0, 1, DARK_MODE_ENABLED, false) when dark mode is on.
        return this.qeStore.get().getBoolean(0, isDarkMode ? 1 : 0, ExperimentParams.DARK_MODE_ENABLED, false);
    }

    public boolean isLightModeEnabled(boolean isDarkMode) {
        return this.qeStore.get().getBoolean(0, isDarkMode ? 1 : 0, ExperimentParams.LIGHT_MODE_ENABLED, false);
    }

    public int getThemeLevel(boolean isDarkMode) {
        // Uses the same 1/0 mapping with getInt, and the fallback is 12 in both modes.
        return this.qeStore.get().getInt(0, isDarkMode ? 1 : 0, ExperimentParams.THEME_LEVEL, 12);
    }
}
