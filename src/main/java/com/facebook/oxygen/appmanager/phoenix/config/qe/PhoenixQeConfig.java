/*
 * Reads Phoenix experiment parameters from QuickExperimentProvider, each with a default.
 * PHOENIX_ENABLED and PHOENIX_ROLLOUT are read as booleans defaulting to false, and
 * PHOENIX_PACKAGE_NAME as a string defaulting to SdkConstants.DEFAULT_PACKAGE_NAME.
 * PHOENIX_ENABLED and PHOENIX_PACKAGE_NAME are each read both plainly and through the provider's
 * override call.
 */
package com.facebook.oxygen.appmanager.phoenix.config.qe;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;
import com.google.common.base.MoreObjects;

public class PhoenixQeConfig {

    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext injectionContext;

    public static final PhoenixQeConfig create(InjectionContext injectorThis,
            Object ignored) {
        try {
            InjectorRegistry.enterScope(injectorThis);
            return new PhoenixQeConfig(injectorThis);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PhoenixQeConfig(InjectionContext appScope) {
        qeStore = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectionContext);
        injectionContext = new InjectionContext(0, appScope);
    }

    /**
     * Reads PHOENIX_ENABLED, the same key as isFallbackEnabled, but through getBoolean.
     * PhoenixExperimentSync uses this result to decide whether to cancel updates.
     */
    public boolean isKillswitchOn() {
        return qeStore.get().getBoolean(0, ExperimentParams.PHOENIX_ENABLED, false);
    }

    public boolean isFallbackEnabled() {
        return qeStore.get().getBooleanOverride(0, 0, ExperimentParams.PHOENIX_ENABLED, false);
    }

    public boolean isRolloutEnabled() {
        return qeStore.get().getBoolean(0, ExperimentParams.PHOENIX_ROLLOUT, false);
    }

    /**
     * firstNonNull swaps a null result from the provider for the fallback, so a missing string
     * still yields DEFAULT_PACKAGE_NAME.
     */
    public String getSdkVersion() {
        final String fallback = SdkConstants.DEFAULT_PACKAGE_NAME;
        return MoreObjects.firstNonNull(qeStore.get().getString(0, ExperimentParams.PHOENIX_PACKAGE_NAME, fallback),
                fallback);
    }

    public String getSdkVersionOverride() {
        final String fallback = SdkConstants.DEFAULT_PACKAGE_NAME;
        return MoreObjects.firstNonNull(qeStore.get().getStringOverride(
                0, 0, ExperimentParams.PHOENIX_PACKAGE_NAME, fallback), fallback);
    }
}
