package com.facebook.oxygen.appmanager.ui.preloadedapps;

import com.facebook.ResourceIds.ColorRes;

/** A family app that this app manager knows: its name and icons, and its signature when preinstalled. */
public class PreloadedApp {
  public final String packageName;

  /** Hash of the app's signing certificate, as PackageEnumerator.getSignatureHash gives it. */
  public final String signature;

  /** The app's name (string), launcher icon (mipmap) and notification icon (drawable). */
  public final int nameResId;
  public final int iconResId;
  public final int smallIconResId;

  /** Whether the app is a universal stub (the devex managed-apps list marks it); off unless set. */
  public boolean universal;

  /** Whether the app came preinstalled on this device. */
  public boolean preload;

  /** The logo, color and links of the app's install screens. */
  public BrandConfig brandConfig = BrandConfigs.FACEBOOK;

  /** The status bar color (a color resource) of the app's install screens. */
  public int statusBarColor = ColorRes.facebook_blue;

  public PreloadedApp(String packageName, String signature) {
    this(packageName, signature, 0, 0, 0);
  }

  public PreloadedApp(
      String packageName, String signature, int nameResId, int iconResId, int smallIconResId) {
    this.packageName = packageName;
    this.signature = signature;
    this.nameResId = nameResId;
    this.iconResId = iconResId;
    this.smallIconResId = smallIconResId;
  }
}
