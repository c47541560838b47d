package com.facebook.oxygen.preloads.integration.redirect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents that send the user to a package's store page: into the store app when it is installed
 * and enabled, and to the store's web page otherwise. The source names the caller.
 */
public class PreloadRedirectUtil {

  private static final String STORE_PACKAGE = "com.android.vending";

  public static boolean isRedirectEnabled(Context context) {
    try {
      return context.getPackageManager().getApplicationInfo(STORE_PACKAGE, 0).enabled;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static Intent createRedirectIntent(String packageName, String source) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "market://details?id=" + Uri.encode(packageName) + "&referrer=" + Uri.encode(source)));
    intent.setPackage(STORE_PACKAGE);
    return intent;
  }

  public static Intent createFallbackIntent(String packageName, String source) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://play.google.com/store/apps/details?id=" + Uri.encode(packageName)
            + "&referrer=" + Uri.encode(source)));
  }
}
