package com.facebook.oxygen.sdk.app.auth.url;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.GraphEndpointProvider;

/**
 * The URL that an eligibility token is asked for and bound to: the graph endpoint the app talks to.
 */
public class AuthUrlProvider {
  private final Provider<GraphEndpointProvider> endpointProvider;

  public static final AuthUrlProvider create(InjectionContext injector, Object unused) {
    return new AuthUrlProvider(
        InjectorRegistry.<GraphEndpointProvider>getProvider(
            BindingIds.BindingKeys.graphEndpointProviderId, injector));
  }

  AuthUrlProvider(Provider<GraphEndpointProvider> endpointProvider) {
    this.endpointProvider = endpointProvider;
  }

  public String getAuthUrl() {
    return endpointProvider.get().getEndpoint().toString();
  }
}
