package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.inject.IdBasedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.Provider;
import com.facebook.injection.bindings.BindingIds;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * An {@link ApiMethod} that builds requests for stub map data
 */
public class StubMapRequest implements ApiMethod<Void, StubMap> {
  private final Provider<RequestBuilderFactory> requestBuilder;
  private InjectionContext injectionContext;

  /**
   * The injector scope is always left in the finally block, even if construction throws.
   */
  public static final StubMapRequest create(InjectorLike injector, Object ignored) {
    try {
      IdBasedProvider.enterScope(injector);
      return new StubMapRequest(injector);
    } finally {
      IdBasedProvider.exitScope();
    }
  }

  public StubMapRequest(InjectorLike injector) {
    this.requestBuilder =
        IdBasedProvider.lazy(BindingIds.REQUEST_BUILDER_FACTORY_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Takes no input and always builds the same GET. It asks mobile_release_updates for the
   * stub2app_map field only, the same path ReleaseUpdatesRequest queries with other fields.
   */
  @Override
  public ApiRequest buildRequest(Void ignored) {
    ApiRequest.Builder builder = requestBuilder.get().newBuilder();
    builder.setMethod(ApiRequest.Method.GET);
    builder.setPath("mobile_release_updates");
    builder.addParameter("fields", "stub2app_map");
    return builder.build();
  }

  @Override
  public StubMap parseResponse(Void input, ApiResult response) {
    return new StubMap(response);
  }
}
