package com.facebook.preloads.platform.common.app;

import com.facebook.preloads.platform.common.secret.Secret;

/**
 * Provides data type for {@link AppTypeProvider}. To override an appType, set this provider
 * using the {@link AppTypeProvider#setInstance(AppTypeProvider)} method as early as possible.
 */
public class AppTypeProvider {
  /**
   * Volatile, so a provider set on one thread is seen on others. It stays null until setInstance
   * is called, and AppModule throws if it is read while null.
   */
  private static volatile AppTypeProvider instance;

  /**
   * Sets the AppType provider.
   *
   * @param appType Instance of OxpAppType provided by the app
   */
  public static void setInstance(AppTypeProvider appType) {
    AppTypeProvider.instance = appType;
  }

  static AppTypeProvider getInstance() {
    return instance;
  }

  private final String appName;
  private final String flavor;
  private final Secret primaryId;
  private final Secret secondaryId;

  public AppTypeProvider(String appName, String flavor, Secret primaryId, Secret secondaryId) {
    this.appName = appName;
    this.flavor = flavor;
    this.primaryId = primaryId;
    this.secondaryId = secondaryId;
  }

  public String getAppName() {
    return appName;
  }

  public String getFlavor() {
    return flavor;
  }

  /**
   * Produces the key for the App from its flavor and secondary id.
   *
   * @return appType key
   */
  public Secret getKey() {
    // Built from flavor, then "|", then the secondary id; for example, flavor "beta" gives
    // beta|<secondaryId>. primaryId plays no part in the key.
    return Secret.concat(flavor, "|", secondaryId).toTransitional();
  }
}
