/*
 * Uploads analytics batches over OkHttp through the library's OkHttp3AnalyticsUploader, supplying
 * the URL, client, host, auth switch and access token from injected bindings. The library
 * constructs it from its class with the app context. The constructor resolves the injector from
 * that context and stores a token provider. Each getter then looks up its dependency again on
 * every call.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.bindings.BindingIds;
import android.content.Context;

import com.facebook.analytics2.uploader.okhttp3.OkHttp3AnalyticsUploader;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.dogfooder.AppCredentials;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.client.HttpClientModule;
import com.facebook.preloads.platform.support.http.host.HostProvider;
import com.facebook.preloads.platform.support.http.method.ApiMethodModule;
import com.facebook.preloads.platform.support.http.method.AuthHeaderGatekeeper;
import com.facebook.preloads.platform.support.http.method.EndpointProvider;
import com.facebook.preloads.platform.support.http.request.RequestContext;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Uploader implementation for analytics sink.
 */
public class OxpAnalyticsUploader extends OkHttp3AnalyticsUploader {

  /**
   * One shared tag object is returned for every request by getRequestTag.
   */
  private static final RequestContext REQUEST_CONTEXT = new RequestContext(43690);

  private Provider<Secret> sessionKeyProvider;

  private InjectionContext injector;

  public OxpAnalyticsUploader(Context appContext) {
    super(appContext);
    injectFields(appContext, this);
  }

  private static final void injectFields(
      Context param0, OxpAnalyticsUploader param1) {
    InjectionContext injectionContext = ServiceLocator.get(param0);
    setInjector(injectionContext, param1);
  }

  public static final void setInjector(
      InjectionContext param0, OxpAnalyticsUploader param1) {
    param1.injector = new InjectionContext(4, param0);
    // The token provider is taken from the context passed in, not from the wrapped injector built
    // on the line above.
    param1.sessionKeyProvider = AppCredentials.getAppTokenProvider(param0);
  }

  @Override
  protected Object getRequestTag() {
    return REQUEST_CONTEXT;
  }

  @Override
  protected String getUploadUrl() {
    // The URL is the current graph endpoint with "/logging_client_events" appended, built again on
    // each call so a changed endpoint takes effect.
    return ((EndpointProvider) ServiceLocator.getInstance(
        3, BindingIds.BindingKeys.graphEndpointProviderId, injector)).getEndpoint()
        + "/logging_client_events";
  }

  @Override
  protected OkHttpClient getHttpClient() {
    return (OkHttpClient) ServiceLocator.getInstance(
        0, BindingIds.BindingKeys.OK_HTTP_CLIENT_ID, injector);
  }

  @Override
  protected String getHost() {
    return ((HostProvider) ServiceLocator.getInstance(
        1, BindingIds.BindingKeys.hostProviderKey, injector)).getHost();
  }

  @Override
  protected boolean isAuthEnabled() {
    // The auth gatekeeper is asked on every upload, so auth can be switched between batches.
    return ((AuthHeaderGatekeeper) ServiceLocator.getInstance(
        2, BindingIds.BindingKeys.authEnabledId, injector)).isEnabled();
  }

  @Override
  protected String getAccessToken() {
    // The secret is fetched from the provider on each call and unwrapped to a plain string, with
    // the redaction reason the Secret API requires.
    return sessionKeyProvider.get().unwrap(Secret.RedactionReason.of("Analytics2 interface requires a string here"));
  }
}
