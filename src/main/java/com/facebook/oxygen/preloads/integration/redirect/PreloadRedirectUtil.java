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
  private static final String SIDELOAD_PAGE = "https://www.facebook.com/mobile/download";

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

  /** The family's own download page for the package, for devices without the store. */
  public static Intent createSideloadPageIntent(String packageName, String referrer, String source) {
    Uri.Builder uri = Uri.parse(SIDELOAD_PAGE).buildUpon()
        .appendQueryParameter("package", packageName)
        .appendQueryParameter("source", source);
    if (referrer != null) {
      uri.appendQueryParameter("referrer", referrer);
    }
    return new Intent(Intent.ACTION_VIEW, uri.build());
  }
}
