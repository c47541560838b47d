package com.facebook.oxygen.appmanager.build.flags;

/**
 * Build time flags read once by {@link com.facebook.oxygen.appmanager.build.SignatureState}.
 * This is the release build: not debug, not modular and without Breakpad.
 */
public final class DevSignatureFlags {
  public static final boolean ENABLED = false;
  public static final boolean DEBUG_ENABLED = false;
  public static final boolean VERIFIED = false;
  public static final boolean DEBUG_MODE = false;

  private DevSignatureFlags() {}
}
