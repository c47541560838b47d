/*
 * Defines one client token and one client secret, plus two app configurations, dev and prod. The
 * two configurations differ only in their app name string and share the app ID, token and secret.
 */
package com.facebook.oxygen.appmanager.app;

import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.preloads.platform.common.secret.Secret;

public class AppManagerConfig {

  public static final Secret clientToken =
      Secret.fromStringTransitional("YOUR_CLIENT_TOKEN");

  public static final Secret clientSecret =
      Secret.fromStringTransitional("YOUR_CLIENT_SECRET");

  public static final AppTypeProvider devAppConfig =
      new AppTypeProvider("appmanager-dev", "YOUR_APP_ID", clientToken, clientSecret);

  public static final AppTypeProvider prodAppConfig =
      new AppTypeProvider("appmanager-prod", "YOUR_APP_ID", clientToken, clientSecret);
}
