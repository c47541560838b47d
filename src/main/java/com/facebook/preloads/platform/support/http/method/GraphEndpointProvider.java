package com.facebook.preloads.platform.support.http.method;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import okhttp3.HttpUrl;

public class GraphEndpointProvider implements EndpointProvider {
    private InjectionContext injectionContext;
    private final Provider<GraphDomainProvider> versionProvider;

    public static final GraphEndpointProvider getInstance(InjectionContext injector) {
        return (GraphEndpointProvider) InjectorRegistry.getInstance(ApiMethodModule.BindingIds.graphEndpointProviderId, injector, null);
    }

    /**
     * Creates a new instance on each call inside the injector's scope; exitScope runs even if
     * construction throws.
     */
    public static final GraphEndpointProvider createInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new GraphEndpointProvider(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public GraphEndpointProvider(InjectionContext injector) {
        this.versionProvider = InjectorRegistry.getProvider(BindingKeys.graphDomainProviderId, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    /**
     * HttpUrl.get throws IllegalArgumentException when the assembled text is not a valid http or
     * https URL; a property value gets the same version suffix appended.
     */
    @Override // com.facebook.preloads.platform.support.http.method.EndpointProvider
    public HttpUrl getEndpoint() {
        return HttpUrl.get(System.getProperty("graph.endpoint", "https://graph" + this.versionProvider.get().getDomain()) + "/v2.6");
    }
}
