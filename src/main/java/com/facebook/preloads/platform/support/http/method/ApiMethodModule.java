package com.facebook.preloads.platform.support.http.method;

import com.facebook.generated.bindings.BindingKeys;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.Injector;

public abstract class ApiMethodModule extends InjectionModule {

    public static final class BindingIds {
        public static final int zeroAwareEndpointId = BindingKeys.zeroAwareEndpointId;
        public static final int basicEndpointId = BindingKeys.basicEndpointId;
        public static final int authEnabledId = BindingKeys.authEnabledId;
        public static final int apiMethodCallerImplId = BindingKeys.apiMethodCallerImplId;
        public static final int graphEndpointProviderId = BindingKeys.graphEndpointProviderId;
        public static final int errorListenersId = BindingKeys.errorListenersId;
        public static final int successListenersId = BindingKeys.successListenersId;
        public static final int errorReporterId = BindingKeys.errorReporterId;
        public static final int httpClientId = BindingKeys.httpClientId;
        public static final int signatureVerifierId = BindingKeys.signatureVerifierId;
        public static final int apiMethodCallerId = BindingKeys.apiMethodCallerId;
        public static final int configId = BindingKeys.configId;
        public static final int graphDomainProviderId = BindingKeys.graphDomainProviderId;
        public static final int endpointConfigId = BindingKeys.endpointConfigId;
        public static final int accessTokenId = BindingKeys.accessTokenId;
    }

    public static EndpointProvider asEndpointProvider(GraphEndpointProvider graphEndpointProvider) {
        return graphEndpointProvider;
    }

    public static ApiMethodCaller asApiMethodCaller(ApiMethodCallerImpl apiMethodCallerImpl) {
        return apiMethodCallerImpl;
    }

    public static final EndpointProvider provideGraphEndpoint(Injector injector, Object obj) {
        return asEndpointProvider(GraphEndpointProvider.getInstance(injector));
    }

    public static final ApiMethodCaller provideApiMethodCaller(Injector injector, Object obj) {
        return asApiMethodCaller(ApiMethodCallerImpl.getInstance(injector));
    }
}
