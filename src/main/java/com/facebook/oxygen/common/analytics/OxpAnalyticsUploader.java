package com.facebook.oxygen.common.analytics;

import android.content.Context;

import com.facebook.analytics2.uploader.okhttp3.OkHttp3AnalyticsUploader;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionContext2;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.dogfooder.AppCredentials;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.client.HttpClientModule;
import com.facebook.preloads.platform.support.http.context.RequestContext;
import com.facebook.preloads.platform.support.http.host.HostModule;
import com.facebook.preloads.platform.support.http.host.HostProvider;
import com.facebook.preloads.platform.support.http.method.ApiMethodModule;
import com.facebook.preloads.platform.support.http.method.AuthEnabledFlag;
import com.facebook.preloads.platform.support.http.method.EndpointProvider;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Uploader implementation for analytics sink.
 */
public class OxpAnalyticsUploader extends OkHttp3AnalyticsUploader {

  /**
   * One shared instance, so every upload request carries the same tag object.
   */
  private static final RequestContext REQUEST_CONTEXT = new RequestContext(43690);

  private Provider<Secret> sessionKeyProvider;

  private InjectionContext injector;

  public OxpAnalyticsUploader(Context appContext) {
    super(appContext);
    // Fields are set only after the superclass constructor returns. The overridden getters below
    // depend on injector and sessionKeyProvider being set.
    injectFields(appContext, this);
  }

  private static final void injectFields(
      Context param0, OxpAnalyticsUploader param1) {
    InjectionContext2 injectionContext = ServiceLocator.get(param0);
    setInjector(injectionContext, param1);
  }

  public static final void setInjector(
      InjectionContext2 param0, OxpAnalyticsUploader param1) {
    param1.injector = new InjectionContext(4, param0);
    param1.sessionKeyProvider = AppCredentials.getAppTokenProvider(param0);
  }

  @Override
  protected Object getRequestTag() {
    return REQUEST_CONTEXT;
  }

  @Override
  protected String getUploadUrl() {
    // getEndpoint() is called each time the URL is requested, and the path is appended to it. For
    // example, endpoint E yields E + "/logging_client_events".
    return ((EndpointProvider) ServiceLocator.getInstance(
        3, ApiMethodModule.Keys.endpointProviderKey, injector)).getEndpoint()
        + "/logging_client_events";
  }

  @Override
  protected OkHttpClient getHttpClient() {
    return (OkHttpClient) ServiceLocator.getInstance(
        0, HttpClientModule.Keys.httpClientKey, injector);
  }

  @Override
  protected String getHost() {
    return ((HostProvider) ServiceLocator.getInstance(
        1, HostModule.Keys.hostProviderKey, injector)).getHost();
  }

  @Override
  protected boolean isAuthEnabled() {
    return ((AuthEnabledFlag) ServiceLocator.getInstance(
        2, ApiMethodModule.Keys.authEnabledFlagKey, injector)).isEnabled();
  }

  @Override
  protected String getAccessToken() {
    // The token provider is asked on every call, so each upload uses the current token. The secret
    // is unwrapped to a plain String because this override must return a String.
    return sessionKeyProvider.get().unwrap(Secret.RedactionReason.justification("Analytics2 interface requires a string here"));
  }
}
