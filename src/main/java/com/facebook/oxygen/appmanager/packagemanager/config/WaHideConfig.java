package com.facebook.oxygen.appmanager.packagemanager.config;

/**
 * Whether PackageManagerDetour hides WhatsApp packages from callers. Nothing in this app turns the
 * hiding on, so it stays off.
 */
public final class WaHideConfig {
  private static volatile boolean enabled = false;

  private WaHideConfig() {}

  public static boolean isEnabled() {
    return enabled;
  }
}
