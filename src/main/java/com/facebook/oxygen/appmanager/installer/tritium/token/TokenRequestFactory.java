package com.facebook.oxygen.appmanager.installer.tritium.token;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.sdk.app.auth.url.AuthUrlProvider;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import java.util.concurrent.TimeUnit;

/**
 * Contains the functionality related to Tritium token requests
 */
public class TokenRequestFactory {

  /**
   * Time before the token expiration at which the token is refreshed.
   */
  private static final long REFRESH_WINDOW_SECONDS = TimeUnit.MINUTES.toSeconds(10);

  public static final TokenRequestFactory getInstance(
      InjectionContext fbAppType,
      Object withinIgnored) {
    if (instance == null) {
      synchronized (TokenRequestFactory.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, fbAppType);
        if (pooledContext != null) {
          try {
            InjectionContext applicationInjector = fbAppType.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new TokenRequestFactory(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }
  private final Provider<AuthUrlProvider> authUrlProvider;
  private final Provider<EligibilityTokenStore> tokenStore;
  private final Provider<Clock> clock;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext scope;
  private static volatile TokenRequestFactory instance;

  public TokenRequestFactory(InjectionContext fbAppType) {
    scope = new InjectionContext(0, fbAppType);
    clock = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.CLOCK_ID, scope);
    errorReporter = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.ERROR_LOGGER, scope);
    authUrlProvider = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.AUTH_URL_PROVIDER, scope);
    tokenStore = InjectorRegistry.getProvider(
      EligibilityTokenModule.EligibilityTokenModuleIds.ELIGIBILITY_KEY_2, scope);
  }

  /**
   * Create a {@link TokenParams} for fetching an eligibility token, or null if the auth
   * url is not available.
   */
  public TokenParams createRequest() {
    String authUrl;
    // Any failure to get the auth URL is reported and turned into null, so callers need only a
    // null check.
    try {
      authUrl = authUrlProvider.get().getAuthUrl();
    } catch (Throwable throwable) {
      errorReporter.get().reportException("TritiumTokenUtil", "Failed to get auth url.", throwable);
      return null;
    }
    if (authUrl == null) {
      errorReporter.get().reportError("TritiumTokenUtil", "Null auth url was returned.");
      return null;
    }
    // The request carries the hashed app signature, the SDK version and the current clock time.
    String signatureHash = HashUtil.sha256(SignatureSets.APP_SIGNATURE.toByteArray());
    return new TokenParams(authUrl, SdkConstants.APP_MANAGER_PACKAGE, signatureHash,
        clock.get().now());
  }

  /**
   * Whether we should refresh the Tritium token.
   *
   * We should re-check at any time if:
   * <li>There is no stored token
   * <li>The current token is marked as not eligible
   * <li>The current token is within the {@link #REFRESH_WINDOW_SECONDS} refresh window.
   */
  public boolean shouldRefresh() {
    // A missing token, for example one never stored, always triggers a refresh.
    EligibilityToken currentToken = tokenStore.get().loadToken();
    // Expiration is in seconds and now() in milliseconds, so the clock is converted first.
    // Example: expiration 10,000 s minus the 600 s window gives 9,400 s. At now = 9,500,000 ms
    // (9,500 s), a refresh is due.
    if (currentToken  == null ||
        !currentToken.isEligible() ||
        currentToken.getExpirationTimeSec() - REFRESH_WINDOW_SECONDS
            < TimeUnit.SECONDS.convert(clock.get().now(),
                                       TimeUnit.MILLISECONDS)) {
      return true;
    }
    return false;
  }
}
