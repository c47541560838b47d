/*
 * Exposes binding ids for the HTTP method package and provider functions that hand out its
 * implementations under their interface types. Every id repeats a BindingKeys value, so callers
 * can name bindings through this module; ApiMethodCallerImpl.getInstance uses
 * apiMethodCallerImplId. The provide methods fetch the GraphEndpointProvider or
 * ApiMethodCallerImpl instance from the injector registry and return it as an EndpointProvider or
 * ApiMethodCaller, ignoring their Object argument.
 */
package com.facebook.preloads.platform.support.http.method;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;

public abstract class ApiMethodModule extends InjectionModule {

    /**
     * Each constant is the BindingKeys value of the same binding; errorReporterId and httpClientId
     * repeat ERROR_LOGGER and OK_HTTP_CLIENT_ID under different names.
     */
    public static final class BindingIds {
        public static final int zeroAwareEndpointId = BindingKeys.zeroAwareEndpointId;
        public static final int basicEndpointId = BindingKeys.basicEndpointId;
        public static final int authEnabledId = BindingKeys.authEnabledId;
        public static final int apiMethodCallerImplId = BindingKeys.apiMethodCallerImplId;
        public static final int graphEndpointProviderId = BindingKeys.graphEndpointProviderId;
        public static final int errorListenersId = BindingKeys.errorListenersId;
        public static final int successListenersId = BindingKeys.successListenersId;
        public static final int errorReporterId = BindingKeys.ERROR_LOGGER;
        public static final int httpClientId = BindingKeys.OK_HTTP_CLIENT_ID;
        public static final int signatureVerifierId = BindingKeys.signatureVerifierId;
        public static final int apiMethodCallerId = BindingKeys.apiMethodCallerId;
        public static final int configId = BindingKeys.configId;
        public static final int graphDomainProviderId = BindingKeys.graphDomainProviderId;
        public static final int endpointConfigId = BindingKeys.endpointConfigId;
        public static final int accessTokenId = BindingKeys.accessTokenId;
    }

    /**
     * Identity upcasts used by the provide methods below to widen the concrete types.
     */
    public static EndpointProvider asEndpointProvider(GraphEndpointProvider graphEndpointProvider) {
        return graphEndpointProvider;
    }

    public static ApiMethodCaller asApiMethodCaller(ApiMethodCallerImpl apiMethodCallerImpl) {
        return apiMethodCallerImpl;
    }

    public static final EndpointProvider provideGraphEndpoint(InjectionContext injector, Object obj) {
        return asEndpointProvider(GraphEndpointProvider.getInstance(injector));
    }

    public static final ApiMethodCaller provideApiMethodCaller(InjectionContext injector, Object obj) {
        return asApiMethodCaller(ApiMethodCallerImpl.getInstance(injector));
    }
}
