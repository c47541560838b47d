package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft;

/**
 * Delayed runnable that sets the soft-restricted mode component state and
 * clears the user data.
 */
class SoftRestrictedModeDelayedReset implements Runnable {

  final SoftRestrictedModeUtils utils;
  final boolean enabled;

  SoftRestrictedModeDelayedReset(
      SoftRestrictedModeUtils utils,
      boolean enabled) {
    this.utils = utils;
    this.enabled = enabled;
  }

  /**
   * The component state is set first because clearApplicationUserData() stops the app once it
   * succeeds.
   */
  @Override
  public void run() {
    utils.setComponentEnabled(enabled);
    utils.clearUserData();
  }
}
