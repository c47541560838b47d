package com.facebook.oxygen.appmanager.webinstall;

/**
 * Re-applies the web install component states when run.
 */
class WebInstallRefreshTask implements Runnable {
  /**
   * Posted by runAndRefresh after its delay.
   */
  final WebInstallManager owner;

  WebInstallRefreshTask(WebInstallManager manager) {
    this.owner = manager;
  }

  /**
   * Recomputes only the shared activities, not the per-package ones.
   */
  @Override
  public void run() {
    owner.refreshComponentStates();
  }
}
