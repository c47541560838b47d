package com.facebook.oxygen.common.firstparty.packages;

import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;

/** Tells the family's own packages by their package name prefix. */
public class FirstPartyPackageFilter {
  private static final String WHATSAPP_PREFIX = "com.whatsapp";

  public static boolean isFirstParty(String packageName) {
    if (packageName == null) {
      return false;
    }
    for (String prefix : FirstPartyPackages.firstPartyPrefixes) {
      if (packageName.equals(prefix) || packageName.startsWith(prefix + ".")) {
        return true;
      }
    }
    return false;
  }

  /** True for com.whatsapp and the packages under it, e.g. com.whatsapp.w4b. */
  public static boolean isWhatsAppPackage(String packageName) {
    return packageName != null
        && (packageName.equals(WHATSAPP_PREFIX) || packageName.startsWith(WHATSAPP_PREFIX + "."));
  }
}
