/*
 * Gives the host part of the graph API endpoint, read through an injected provider.
 */
package com.facebook.preloads.platform.support.http.host;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.EndpointProvider;

/** The host of the API endpoint, which requests to it name in their Host header. */
public class HostProvider {
  private final Provider<EndpointProvider> endpointProvider;

  public static final HostProvider create(InjectionContext injector, Object unused) {
    return new HostProvider(
        InjectorRegistry.<EndpointProvider>getProvider(BindingKeys.graphEndpointProviderId, injector));
  }

  HostProvider(Provider<EndpointProvider> endpointProvider) {
    this.endpointProvider = endpointProvider;
  }

  /**
   * The endpoint provider is asked on every call, so a changed endpoint shows up without building
   * a new HostProvider.
   */
  public String getHost() {
    return endpointProvider.get().getEndpoint().host();
  }
}
