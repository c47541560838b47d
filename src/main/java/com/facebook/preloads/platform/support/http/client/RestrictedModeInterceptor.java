/*
 * Blocks outgoing HTTP requests while restricted mode is on. intercept lets a request through when
 * the controller reports no restriction, or when soft restricted mode is enabled and the request
 * carries an allowed marker. Otherwise it reports the event to the controller, notifies each bound
 * RequestCallback, and throws RestrictedNetworkException, an IOException, so the call fails the
 * way a network error would.
 */
package com.facebook.preloads.platform.support.http.client;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag.SoftRestrictedModeChecker;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.support.http.request.RequestContext;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** A cross-cutting concern for the restricted mode. */
public class RestrictedModeInterceptor implements Interceptor {

  // Request markers that may pass while soft restricted mode is enabled.
  private static final ImmutableSet<Integer> allowedMarkers = ImmutableSet.of(
          0xCCCC,
          0xAAAA,
          0xBBBB);

  private final Provider<Context> contextProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.injectorScope);
  private final Provider<RestrictedModeController> restrictedModeProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this.injectorScope);
  /**
   * Filled once in the constructor from the REQUEST_CALLBACKS_ID set and reused for every blocked
   * request.
   */
  private final Set<RequestCallback> requestCallbacks;

  public static final RestrictedModeInterceptor getInstance(
      InjectionContext injectorScope
  ) {
    return (RestrictedModeInterceptor) InjectorRegistry.getInstance(HttpClientModule.HttpClientIds.restrictedModeInterceptorId, injectorScope, null);
  }

  public static final RestrictedModeInterceptor create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new RestrictedModeInterceptor(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeInterceptor(
      InjectionContext injectorScope
  ) {
    requestCallbacks =
        (Set<RequestCallback>)
            InjectorRegistry.<RequestCallback>getSet(
                BindingIds.BindingKeys.REQUEST_CALLBACKS_ID,
                this.injectorScope);


    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    if (!restrictedModeProvider.get().isRestricted()) {
      return chain.proceed(request);
    }

    // Soft mode is checked first, so the request tag is only inspected while soft mode is on.
    if (isSoftRestrictedModeEnabled() && hasAllowedMarker(request)) {
      return chain.proceed(request);
    }

    restrictedModeProvider.get().reportRestrictedEvent("http", "request to " + request.url());
    for (RequestCallback callback : requestCallbacks) {
      callback.onRestrictedRequest(request);
    }
    // Thrown only after all callbacks have run, with the request URL as its message. A callback
    // that throws ends the loop early, and its exception reaches the caller in place of this one.
    throw new RestrictedNetworkException(request.url().toString());
  }

  private boolean isSoftRestrictedModeEnabled() {
    return SoftRestrictedModeChecker.isEnabled(contextProvider.get());
  }

  /**
   * A request passes only if its tag is a RequestContext whose marker is in allowedMarkers. A
   * request with no such tag, or with a tag of another type, is always blocked under soft mode.
   */
  static boolean hasAllowedMarker(Request request) {
    Object tag = request.tag();
    if (!(tag instanceof RequestContext)) {
      return false;
    }

    RequestContext ctx = (RequestContext) tag;
    return allowedMarkers.contains(ctx.marker);
  }
  private InjectionContext injectorScope;
}
