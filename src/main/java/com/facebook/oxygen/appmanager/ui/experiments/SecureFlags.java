/*
 * Reads a set of secure-endpoint settings from the quick-experiment provider: an on/off flag, an
 * integer TTL with fallback 604800, a retry maximum with fallback 1, and eight string values keyed
 * by distinct parameters. create enters the injection scope around construction only. Each getter
 * performs a fresh provider query, and the string getters pass the caller's defaultValue as the
 * fallback.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class SecureFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * exitScope runs in finally, which keeps the registry's enter and exit calls paired even when
     * the constructor throws.
     */
    public static final SecureFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new SecureFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    SecureFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isSecureEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.SECURE_ENABLED, false);
    }

    public int getSecureTtl() {
        return this.qeStore.get().getInt(0, ExperimentParams.SECURE_TTL, 604800);
    }

    /**
     * getSecureUrl through getSecureAgent differ only in the ExperimentParams key, and
     * defaultValue is passed through untouched as the fallback argument.
     */
    public String getSecureUrl(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_URL, defaultValue);
    }

    public String getSecureToken(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_TOKEN, defaultValue);
    }

    public String getSecureRegion(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_REGION, defaultValue);
    }

    public String getSecureLocale(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_LOCALE, defaultValue);
    }

    public String getSecureHost(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_HOST, defaultValue);
    }

    public String getSecurePath(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_PATH, defaultValue);
    }

    public String getSecureKey(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_KEY, defaultValue);
    }

    public String getSecureAgent(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.SECURE_AGENT, defaultValue);
    }

    /**
     * Reads SECURE_MAX_RETRIES, not the RETRY_COUNT key that CacheFlags uses, so the two retry
     * settings are independent.
     */
    public int getMaxRetries() {
        return this.qeStore.get().getInt(0, ExperimentParams.SECURE_MAX_RETRIES, 1);
    }
}
