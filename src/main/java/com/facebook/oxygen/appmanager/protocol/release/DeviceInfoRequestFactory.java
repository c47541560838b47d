/*
 * Turns a report string into a POST request to device_info_report and reads the id string back
 * from the JSON reply. createInstance builds the object inside the injector's scope, buildRequest
 * takes a builder from the request-builder provider on each call, and parseResponse rethrows any
 * checked failure unchecked.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

public class DeviceInfoRequestFactory implements ApiMethod<String, String> {
  private final Provider<RequestBuilder> requestBuilderProvider;
  private InjectionContext providerScope;

  public static final DeviceInfoRequestFactory createInstance(final InjectionContext injector, final Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new DeviceInfoRequestFactory(injector);
    } finally {
      // The finally block exits the scope even when the constructor throws, so each enterScope
      // here is matched.
      InjectorRegistry.exitScope();
    }
  }

  public DeviceInfoRequestFactory(InjectionContext injector) {
    super();
    this.requestBuilderProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.requestBuilder, this.providerScope);
    this.providerScope = new InjectionContext(0, injector);
  }

  @Override
  public ApiRequest buildRequest(String reportInfo) {
    ApiRequest.Builder builder = this.requestBuilderProvider.get().newBuilder();
    builder.setMethod(ApiRequest.Method.POST);
    builder.setPath("device_info_report");
    // The report string goes out unchanged as the only parameter.
    builder.addParam("report_info", reportInfo);
    return builder.build();
  }

  @Override
  public String parseResponse(String reportInfo, ApiResult result) {
    try {
      // A reply without an id string makes getString throw JSONException, which reaches callers
      // unchecked.
      return result.getJson().getString("id");
    }
    catch(Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }

  // Rethrows checked exceptions such as JSONException without declaring them
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable is thrown as is; the return type
    // only lets callers write throw in front of the call.
    throw (T) thrown;
  }
}
