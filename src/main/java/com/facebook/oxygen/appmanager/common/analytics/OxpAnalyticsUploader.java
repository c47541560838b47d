/*
 * Subclasses OkHttp3AnalyticsUploader and answers its three overridden hooks from injected fields.
 * The constructor resolves those fields through the ServiceLocator injector for the given context,
 * going through injectMembers, injectFields and setDependencies in that order. a() returns the
 * object from HttpClientFactory.getDefaultHttpClient, b() asks UserAgentProvider for the user
 * agent on each call, and c() reads the token provider on each call.
 */
package com.facebook.oxygen.appmanager.common.analytics;

import com.facebook.bindings.BindingIds;
import a.an;

import android.content.Context;

import com.facebook.analytics2.uploader.okhttp3.OkHttp3AnalyticsUploader;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.authtoken.AuthTokenWithCollectionsFallback;
import com.facebook.oxygen.appmanager.common.http.client.DefaultHttpClient;
import com.facebook.oxygen.appmanager.common.http.client.HttpClientFactory;
import com.facebook.oxygen.appmanager.common.http.useragent.UserAgentProvider;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Analytics uploader that supplies the injected HTTP client, user agent and auth token.
 */
public class OxpAnalyticsUploader extends OkHttp3AnalyticsUploader {

  @DefaultHttpClient
  @Inject
  private an httpClient;

  @Inject
  private UserAgentProvider userAgentProvider;

  @AuthTokenWithCollectionsFallback
  @Inject
  private Provider<String> authTokenProvider;

  void setDependencies(
      an httpClient,
      UserAgentProvider userAgentProvider,
      Provider<String> authTokenProvider) {
    this.httpClient = httpClient;
    this.userAgentProvider = userAgentProvider;
    this.authTokenProvider = authTokenProvider;
  }

  public OxpAnalyticsUploader(Context applicationContext) {
    super(applicationContext);
    // Runs only after super(applicationContext) returns, so all three fields are still null while
    // the superclass constructor runs.
    injectMembers(OxpAnalyticsUploader.class, this, applicationContext);
  }

  @Override
  protected an a() {
    return httpClient;
  }

  @Override
  protected String b() {
    return userAgentProvider.getUserAgent();
  }

  @Override
  protected @Nullable String c() {
    // Not cached: each call asks the provider again, and the result may be null.
    return authTokenProvider.get();
  }

  @Deprecated
  private static <T> void injectMembers(Class<T> clazz, T arg, Context ctx) {
    injectFields(clazz, arg, ctx);
  }

  /**
   * Does not read clazz; the token provider is looked up by its BindingIds key rather than through
   * the annotation on the field.
   */
  private static void injectFields(Class clazz, Object target, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    ((OxpAnalyticsUploader) target).setDependencies(
        HttpClientFactory.getDefaultHttpClient(injector),
        UserAgentProvider.getInstance(injector),
        InjectorRegistry.getInstance(
            injector,
            BindingIds.BindingKeys.AUTH_TOKEN_WITH_COLLECTIONS_FALLBACK));
  }
}
