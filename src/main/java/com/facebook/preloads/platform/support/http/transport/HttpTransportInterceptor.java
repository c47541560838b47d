/*
 * Wraps each call in the chain and tells every bound HttpListener how it ended: onResponse with
 * the response on success, or onFailure with the IOException on failure. Listener exceptions are
 * caught one at a time and sent to the error logger, so a failing listener neither stops the
 * others nor changes the call's outcome.
 */
package com.facebook.preloads.platform.support.http.transport;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.io.IOException;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The interceptor to track the results of network requests performed by http client.
 */
public class HttpTransportInterceptor implements Interceptor {
  private final Set<HttpListener> listeners =
      (Set<HttpListener>)
          InjectorRegistry.<HttpListener>getSet(BindingIds.BindingKeys.HTTP_LISTENERS_ID, this.injectorScope);
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.injectorScope);
  public static final HttpTransportInterceptor create(
      InjectionContext injectorScope, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new HttpTransportInterceptor(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public HttpTransportInterceptor(
      InjectionContext injectorScope) {
    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();

    try {
      // Only IOException is handled below. A runtime exception from the rest of the chain reaches
      // the caller without any listener being told.
      Response response = chain.proceed(request);

      for (HttpListener listener : listeners) {
        try {
          listener.onResponse(request, response);
        } catch (Exception e) {
          reportError(e);
        }
      }
      return response;
    } catch (IOException e) {
      for (HttpListener listener : listeners) {
        try {
          listener.onFailure(request, e);
        } catch (Exception ex) {
          reportError(ex);
        }
      }
      // Rethrown unchanged after every listener has run, so callers still see the original
      // failure.
      throw e;
    }
  }

  /**
   * Each report is tagged with this class name.
   */
  private void reportError(Exception e) {
    errorReporter.get().logError("HttpTransportInterceptor", e);
  }
  private InjectionContext injectorScope;
}
