/*
 * Feeds HTTP outcomes into CountersStore as an HttpListener. Each callback increments exactly one
 * counter through the metrics provider and keeps no state of its own.
 */
package com.facebook.preloads.platform.support.http.transport;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Records one counter per result, named "/http/code/" plus response.code(); every failure shares
 * "/http/failure" whatever the exception type. Exceptions thrown here are caught and reported by
 * HttpTransportInterceptor.
 */
public class HttpResultLogger implements HttpListener {
  private final Provider<CountersStore> metrics =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE, this.injectorScope);
  public static final HttpResultLogger create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new HttpResultLogger(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public HttpResultLogger(
      InjectionContext injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public void onResponse(Request request, Response response) {
    // A 404 response increments "/http/code/404", so each distinct status code gets its own
    // counter.
    metrics.get().incrementCounter("/http/code/" + response.code());
  }

  @Override
  public void onFailure(Request request, IOException e) {
    metrics.get().incrementCounter("/http/failure");
  }
  private InjectionContext injectorScope;
}
