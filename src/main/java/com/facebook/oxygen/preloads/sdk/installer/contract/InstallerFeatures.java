package com.facebook.oxygen.preloads.sdk.installer.contract;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Optional installer features: the installer lists the ids it supports as bits of one int in its
 * manifest meta-data.
 */
public class InstallerFeatures {
  static final String META_FEATURES = "installer_features";

  /** False when the installer is missing, declares no features, or not this one. */
  public static boolean isFeatureSupported(PackageManager packageManager, int featureId) {
    Bundle metaData = InstallerContract.getMetaData(packageManager);
    return metaData != null && (metaData.getInt(META_FEATURES, 0) & (1 << featureId)) != 0;
  }
}
