/*
 * Builds a GET on "mobile_release_updates" that needs no input (Void) and asks only for the
 * "stub2app_map" field. It hands the reply to StubMap, which parses that array into the
 * stub-to-package map.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * An {@link ApiMethod} that builds requests for stub map data
 */
public class StubMapRequest implements ApiMethod<Void, StubMap> {
  private final Provider<RequestBuilder> requestBuilder;
  private InjectionContext injectionContext;

  public static final StubMapRequest create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new StubMapRequest(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Unlike ReleaseUpdatesRequest, the request builder is looked up with the injector passed in,
   * not with the derived injectionContext.
   */
  public StubMapRequest(InjectionContext injector) {
    this.requestBuilder =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.requestBuilder, injector);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public ApiRequest buildRequest(Void ignored) {
    ApiRequest.Builder builder = requestBuilder.get().newBuilder();
    builder.setMethod(ApiRequest.Method.GET);
    builder.setPath("mobile_release_updates");
    // Asks for just the one field StubMap reads.
    builder.addParam("fields", "stub2app_map");
    return builder.build();
  }

  @Override
  public StubMap parseResponse(Void input, ApiResult response) {
    return new StubMap(response);
  }
}
