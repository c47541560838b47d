/*
 * Reads cache and request settings from a quick-experiment provider: an on/off flag, an integer
 * TTL, a limit, a retry count, and several string values that fall back to a caller-supplied
 * default. create enters the injection scope around construction. The constructor builds a child
 * InjectionContext and hands it to the provider lookup. Every getter then queries the provider on
 * each call, with no caching here.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class CacheFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    /**
     * Entering and exiting the registry scope brackets only the constructor, and exitScope runs in
     * finally even if construction fails.
     */
    public static final CacheFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new CacheFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    CacheFlags(InjectionContext injectionContext) {
        // Built before the provider lookup below, so the lookup receives this child context rather
        // than an unset field.
        this.scope = new InjectionContext(0, injectionContext);
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
    }

    public boolean isCacheEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.CACHE_ENABLED, false);
    }

    public int getCacheTtl() {
        return this.qeStore.get().getInt(0, ExperimentParams.CACHE_TTL, 604800);
    }

    public int getCacheLimit() {
        return this.qeStore.get().getInt(0, ExperimentParams.CACHE_LIMIT, 30);
    }

    /**
     * The string getters differ only in the ExperimentParams key, and each forwards the caller's
     * defaultValue unchanged as the fallback argument.
     */
    public String getEndpointUrl(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.ENDPOINT_URL, defaultValue);
    }

    public String getAuthToken(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.AUTH_TOKEN, defaultValue);
    }

    public String getRegion(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.REGION, defaultValue);
    }

    public String getLocale(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.LOCALE, defaultValue);
    }

    public String getHostName(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.HOST_NAME, defaultValue);
    }

    public String getPath(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.PATH, defaultValue);
    }

    public String getApiKey(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.API_KEY, defaultValue);
    }

    public String getUserAgent(String defaultValue) {
        return this.qeStore.get().getString(0, ExperimentParams.USER_AGENT, defaultValue);
    }

    public int getRetryCount() {
        return this.qeStore.get().getInt(0, ExperimentParams.RETRY_COUNT, 1);
    }
}
