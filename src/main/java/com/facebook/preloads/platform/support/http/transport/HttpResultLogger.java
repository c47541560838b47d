package com.facebook.preloads.platform.support.http.transport;

import com.facebook.binding.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionContext2;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Records one counter per result, named "/http/code/" plus response.b(); every failure shares
 * "/http/failure" whatever the exception type. Exceptions thrown here are caught and reported by
 * HttpTransportInterceptor.
 */
public class HttpResultLogger implements HttpListener {
  private final Provider<CountersStore> metrics =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE_ID, this.injectorScope);
  public static final HttpResultLogger create(
      InjectionContext2 injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new HttpResultLogger(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public HttpResultLogger(
      InjectionContext2 injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public void onResponse(Request request, Response response) {
    metrics.get().clearCounter("/http/code/" + response.b());
  }

  @Override
  public void onFailure(Request request, IOException e) {
    metrics.get().clearCounter("/http/failure");
  }
  private InjectionContext injectorScope;
}
