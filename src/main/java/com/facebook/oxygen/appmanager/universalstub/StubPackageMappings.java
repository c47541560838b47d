package com.facebook.oxygen.appmanager.universalstub;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;

/** Provides mapping between universal stubs and their respective apps. */
public class StubPackageMappings {

  /** Provides mapping between each stub and its primary app. */
  public static final ImmutableMap<String, String> stubToAppPackage =
      ImmutableMap.<String, String>builder()
          .put("com.facebook.katana.stub", "com.facebook.katana")
          .put("com.facebook.lite.stub", "com.facebook.lite")
          .put("com.facebook.orca.stub", "com.facebook.orca")
          .put("com.facebook.mlite.stub", "com.facebook.mlite")
          .build();

  /** Provides mapping between each stub and all (primary/secondary) compatible apps. */
  public static final ImmutableMultimap<String, String> stubToCompatibleApps =
      ImmutableSetMultimap.<String, String>builder()
          .put("com.facebook.katana.stub", "com.facebook.katana")
          .put("com.facebook.katana.stub", "com.facebook.lite")
          .put("com.facebook.lite.stub", "com.facebook.katana")
          .put("com.facebook.lite.stub", "com.facebook.lite")
          .put("com.facebook.orca.stub", "com.facebook.orca")
          .put("com.facebook.orca.stub", "com.facebook.mlite")
          .put("com.facebook.mlite.stub", "com.facebook.orca")
          .put("com.facebook.mlite.stub", "com.facebook.mlite")
          .build();

  /** Provides mapping between each app and its compatible stubs. */
  public static final ImmutableMultimap<String, String> appToStubPackages;

  static {
    // Built after stubToCompatibleApps, which sits earlier in the file and so is initialized
    // first. Every stub lists its primary app and one sibling, so each app gets two stubs here;
    // being a set multimap, repeated pairs collapse.
    appToStubPackages = stubToCompatibleApps.inverse();
  }
}
