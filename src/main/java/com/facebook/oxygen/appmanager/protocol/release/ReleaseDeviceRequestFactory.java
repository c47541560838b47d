/*
 * Sends a caller's key/value map as an authenticated POST to mobile_release_device and ignores the
 * reply body. createInstance builds it inside the injector's scope, and each buildRequest takes a
 * builder from the request-builder provider.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import java.util.Map;

public class ReleaseDeviceRequestFactory implements ApiMethod<Map<String, String>, Void> {
  private final Provider<RequestBuilder> requestBuilderProvider;
  private InjectionContext providerScope;

  public static final ReleaseDeviceRequestFactory createInstance(final InjectionContext injector, final Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ReleaseDeviceRequestFactory(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ReleaseDeviceRequestFactory(InjectionContext injector) {
    super();
    this.requestBuilderProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.requestBuilder, this.providerScope);
    this.providerScope = new InjectionContext(0, injector);
  }

  @Override
  public ApiRequest buildRequest(Map<String, String> params) {
    ApiRequest.Builder builder = this.requestBuilderProvider.get().newBuilder();
    builder.setMethod(ApiRequest.Method.POST);
    builder.setPath("mobile_release_device");
    // Each entry becomes one parameter, in the map's iteration order; an empty map sends none, and
    // a null map throws NullPointerException.
    for(Map.Entry<String, String> entry : params.entrySet()) {
      builder.addParam(entry.getKey(), entry.getValue());
    }

    // This request is marked as needing auth, unlike the device info report.
    builder.setRequiresAuth(true);
    return builder.build();
  }

  @Override
  public Void parseResponse(Map<String, String> params, ApiResult result) {
    // The reply is never read; callers get null.
    return null;
  }
}
