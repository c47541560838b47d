package com.facebook.oxygen.appmanager.dogfooder;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.preloads.platform.common.app.AppModule;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.preloads.platform.common.secret.Secret;

import javax.inject.Provider;

/**
 * Provides the app access token bindings.
 */
public abstract class AppCredentials extends InjectionModule {
  /**
   * The default app token
   */
  public static final Secret appToken =
      Secret.fromStringTransitional("APP_ID|CLIENT_TOKEN");

  /**
   * Returns the app token
   */
  public static final Secret getAppToken(InjectionContext context) {
    // The resolve methods below treat a null or empty result as unset.
    return (Secret) InjectorRegistry.getInstance(BindingIds.resolverId, context, null);
  }

  /**
   * Creates the app token from the dogfooder credentials
   */
  public static final Secret createAppToken(InjectionContext context, Object obj) {
    // Yields null when the dogfooder settings have token use turned off.
    return getAppTokenFromCredentials(DogfooderCredentials.getInstance(context));
  }

  /**
   * Creates the app token, falling back to the app type's token when it is not set
   */
  public static final Secret createTokenWithFallback(InjectionContext context, Object obj) {
    return resolveAppTokenWithFallback(getAppToken(context), AppModule.getAppType(context));
  }

  /**
   * Returns a provider of the app token
   */
  public static final Provider getAppTokenProvider(InjectionContext context) {
    // Looks up credentialsId, not resolverId, so this provider and getAppToken can yield different
    // tokens.
    return InjectorRegistry.getProvider(BindingIds.credentialsId, context, null);
  }

  /**
   * Creates the app token using the provider above
   */
  public static final Secret createAppTokenFromProvider(InjectionContext context, Object obj) {
    return getAppTokenFromProvider(getAppTokenProvider(context));
  }

  /**
   * Creates the app token, falling back to the default app token when it is not set
   */
  public static final Secret createDefaultAppToken(InjectionContext context, Object obj) {
    return resolveAppToken(getAppToken(context));
  }

  /**
   * Determines the most appropriate app token
   */
  static Secret resolveAppToken(Secret secret) {
    // Null and empty both fall back; any non-empty token is returned as it is.
    return Secret.isNullOrEmpty(secret) ? appToken : secret;
  }

  /**
   * Determines the most appropriate app token, with the app type's token if not set
   */
  static Secret resolveAppTokenWithFallback(Secret secret, AppTypeProvider appTypeProvider) {
    // Same rule as resolveAppToken, but the fallback is the app type's key.
    return Secret.isNullOrEmpty(secret) ? appTypeProvider.getKey() : secret;
  }

  /**
   * Get app token from dogfooder credentials
   */
  static Secret getAppTokenFromCredentials(DogfooderCredentials dogfooderCredentials) {
    return dogfooderCredentials.getAccessToken();
  }

  /**
   * Get app token from Provider
   */
  static Secret getAppTokenFromProvider(Provider<Secret> provider) {
    return provider.get();
  }

  /**
   * Aliases of Bindings keys; the dogfooder getInstance methods look up through these.
   */
  public static final class BindingIds {

    public static final int resolverId = com.facebook.bindings.BindingIds.BindingKeys.RESOLVER_ID;

    public static final int credentialsId = com.facebook.bindings.BindingIds.BindingKeys.CREDENTIALS_ID;

    public static final int tokenId = com.facebook.bindings.BindingIds.BindingKeys.TOKEN_ID;

    public static final int settingsId = com.facebook.bindings.BindingIds.BindingKeys.SETTINGS_ID;

    public static final int defaultId = com.facebook.bindings.BindingIds.BindingKeys.DEFAULT_ID;

    /**
     * ID of DogfooderSettings
     */
    public static final int dogfooderSettingsId = com.facebook.bindings.BindingIds.BindingKeys.DOGFOODER_SETTINGS_ID;

    /**
     * ID of DogfooderCredentials
     */
    public static final int dogfooderCredentialsId = com.facebook.bindings.BindingIds.BindingKeys.DOGFOODER_CREDENTIALS_ID;
  }
}
