package com.facebook.oxygen.common.flags.config;

/** Build-time switches; this build is a release build. */
public class FeatureFlagsConfig {
  /** Debug-only features (full sampling, debug build info) are on. */
  public static final boolean ENABLED = false;
}
