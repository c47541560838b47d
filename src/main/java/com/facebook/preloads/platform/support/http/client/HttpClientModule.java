/*
 * Builds and caches the process-wide OkHttpClient and supplies its parts through the injector.
 * createOkHttpClient gathers its dependencies from the injector: the connection spec, the pinner,
 * both interceptor sets, the restricted-mode and host-logging interceptors, the protocol provider
 * and the error logger. It passes them to buildClient, which assembles the client, and keeps the
 * result in a static volatile field guarded by clientLock. The get* methods fetch bindings by id
 * from InjectorRegistry, while the create* factories build fresh values through
 * buildConnectionSpec and buildCertificatePinner.
 */
package com.facebook.preloads.platform.support.http.client;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.preloads.platform.support.http.qe.protocol.ProtocolProvider;
import com.facebook.security.pinning.config.CertificatePinnerFactory;
import com.google.common.collect.ImmutableList;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * DI module for HTTP client.
 */
public abstract class HttpClientModule extends InjectionModule {
  /**
   * Qualifiers for HTTP client module related components.
   */
  public static final class HttpClientIds {
    /**
     * Id of the shared OkHttpClient binding.
     */
    public static final int okHttpClientId = BindingIds.BindingKeys.OK_HTTP_CLIENT_ID;

    /** Set of network interceptors. */
    public static final int networkInterceptorsId = BindingIds.BindingKeys.NETWORK_INTERCEPTORS_ID;

    /** Certificate pinner. */
    public static final int certificatePinnerId = BindingIds.BindingKeys.CERTIFICATE_PINNER_ID;

    /** Set of callbacks for http requests. */
    public static final int requestCallbacksId = BindingIds.BindingKeys.REQUEST_CALLBACKS_ID;

    /** Set of application interceptors. */
    public static final int applicationInterceptorsId = BindingIds.BindingKeys.APPLICATION_INTERCEPTORS_ID;

    /** TLS connection spec */
    public static final int connectionSpecId = BindingIds.BindingKeys.CONNECTION_SPEC_ID;

    /**
     * Id of the client cache binding.
     */
    public static final int clientCacheId = BindingIds.BindingKeys.CLIENT_CACHE_ID;

    /**
     * Id looked up by RestrictedModeInterceptor.getInstance.
     */
    public static final int restrictedModeInterceptorId = BindingIds.BindingKeys.RESTRICTED_MODE_INTERCEPTOR_ID;

    /**
     * Id looked up by HostLoggingInterceptor.getInstance.
     */
    public static final int hostLoggingInterceptorId = BindingIds.BindingKeys.HOST_LOGGING_INTERCEPTOR_ID;
  }

  /**
   * Guards the one-time build of httpClient. Because httpClient is volatile, a thread reading it
   * outside the lock sees a fully built client once the field is set.
   */
  private static final Object clientLock = new Object();
  private static volatile OkHttpClient httpClient = null;

  public static final ConnectionSpec getConnectionSpec(
      InjectionContext injectorScope
  ) {
    return (ConnectionSpec) InjectorRegistry.getInstance(HttpClientModule.HttpClientIds.connectionSpecId, injectorScope, null);
  }

  public static final ConnectionSpec createConnectionSpec(InjectionContext injectorScope, Object ignored) {
    return com.facebook.preloads.platform.support.http.client.HttpClientModule.buildConnectionSpec();
  }

  public static final CertificatePinner getCertificatePinner(
      InjectionContext injectorScope
  ) {
    return (CertificatePinner) InjectorRegistry.getInstance(HttpClientIds.certificatePinnerId, injectorScope, null);
  }

  public static final CertificatePinner createCertificatePinner(InjectionContext injectorScope, Object ignored) {
    return com.facebook.preloads.platform.support.http.client.HttpClientModule.buildCertificatePinner();
  }

  public static final Set getApplicationInterceptors(
      InjectionContext injectorScope
  ) {
    return (Set) InjectorRegistry.getInstance(com.facebook.preloads.platform.support.http.client.HttpClientModule.HttpClientIds.applicationInterceptorsId, injectorScope, null);
  }

  /**
   * Returns the cached client when one exists. Otherwise, under clientLock, it obtains a pooled
   * injection context, and only when that succeeds are the dependencies resolved and the client
   * built. The context is released in finally even if building throws. When obtain returns null,
   * nothing is built and the field's current value, possibly null, is returned.
   */
  public static final OkHttpClient createOkHttpClient(InjectionContext injectorScope, Object ignored) {
    if (httpClient == null) {
      synchronized (clientLock) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(httpClient, injectorScope);
        if (pooledInjectionContext != null) {
          try {
            // Dependencies are resolved through the scoped injector of the given scope, not
            // through the scope itself.
            InjectionContext pooledInjectionScope = injectorScope.getScopedInjector();
            httpClient = com.facebook.preloads.platform.support.http.client.HttpClientModule.buildClient(
                (ConnectionSpec) getConnectionSpec(pooledInjectionScope),
                (CertificatePinner) getCertificatePinner(pooledInjectionScope),
                (java.util.Set<Interceptor>) getApplicationInterceptors(pooledInjectionScope),
                (java.util.Set<Interceptor>) getNetworkInterceptors(pooledInjectionScope),
                RestrictedModeInterceptor.getInstance(pooledInjectionScope),
                HostLoggingInterceptor.getInstance(pooledInjectionScope),
                ProtocolProvider.get(pooledInjectionScope),
                ErrorReportingModule.getErrorLogger(pooledInjectionScope)
            );
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return httpClient;
  }

  public static final Set getNetworkInterceptors(
      InjectionContext injectorScope
  ) {
    return (Set) InjectorRegistry.getInstance(com.facebook.preloads.platform.support.http.client.HttpClientModule.HttpClientIds.networkInterceptorsId, injectorScope, null);
  }

  @SuppressLint("CatchGeneralException")
  static OkHttpClient buildClient(
      ConnectionSpec connectionSpec,
      CertificatePinner certificatePinner,
      Set<Interceptor> applicationInterceptors,
      Set<Interceptor> networkInterceptors,
      RestrictedModeInterceptor restrictedModeInterceptor,
      HostLoggingInterceptor hostLoggingInterceptor,
      ProtocolProvider protocolProvider,
      ErrorLogger errorLogger) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    // If we can't get http2 protocols for some reason,
    // we fallback to http1 and log the exception.
    try {
      // getProtocols ticks the stored HTTP/2 countdown, so each client build consumes one step of
      // it.
      builder.protocols(protocolProvider.getProtocols());
    } catch (Exception e) {
      try {
        errorLogger.logError("HttpClientModule", e);
      } catch (Exception e2) {
        // Catch in case `logError` throws, ignore the error
      }
      // Any exception from the provider, whether or not logging it also fails, leaves the client
      // on HTTP/1.1 only.
      builder.protocols(ProtocolProvider.http1Protocols);
    }

    // With the graph.endpoint system property set, cleartext connections are allowed alongside the
    // TLS spec. Without it only the TLS spec is used, so plain http URLs fail to connect.
    builder.connectionSpecs(System.getProperty("graph.endpoint") == null ? ImmutableList.of(connectionSpec) : ImmutableList.of(connectionSpec, ConnectionSpec.CLEARTEXT));
    builder.certificatePinner(certificatePinner);
    // Connect, read and write timeouts are each 30 seconds.
    builder.connectTimeout(30L, TimeUnit.SECONDS);
    builder.readTimeout(30L, TimeUnit.SECONDS);
    builder.writeTimeout(30L, TimeUnit.SECONDS);

    // No response cache.
    builder.cache((Cache) null);

    // Restricted mode check runs first, then host logging, then the bound interceptors.
    builder.interceptors().add(restrictedModeInterceptor);
    builder.interceptors().add(hostLoggingInterceptor);

    // Bound application interceptors run after the two fixed ones, in the set's iteration order.
    for (Interceptor interceptor : applicationInterceptors) {
      builder.interceptors().add(interceptor);
    }
    // Network interceptors run only for requests that reach the network, after the whole
    // application interceptor chain.
    for (Interceptor interceptor : networkInterceptors) {
      builder.networkInterceptors().add(interceptor);
    }

    return builder.build();
  }

  public static ConnectionSpec buildConnectionSpec() {
    // Starts from MODERN_TLS but narrows it to TLS 1.2 and three AES-128-GCM suites. A server that
    // supports none of them fails the handshake under this spec.
    return new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_2)
        .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
        .build();
  }

  public static CertificatePinner buildCertificatePinner() {
    return CertificatePinnerFactory.create();
  }
}
