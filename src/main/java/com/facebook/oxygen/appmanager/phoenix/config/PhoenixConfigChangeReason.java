package com.facebook.oxygen.appmanager.phoenix.config;

/**
 * Reasons reported to the Phoenix core when its configuration has changed.
 */
public enum PhoenixConfigChangeReason {
  /**
   * Callers send name(), so renaming a constant changes the string the core receives.
   */
  PACKAGE_NAME,
  CONFIG_VERSION,
  EXPERIMENT_CHANGE,
}
