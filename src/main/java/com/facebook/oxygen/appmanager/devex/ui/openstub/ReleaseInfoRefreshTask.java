/*
 * UI-thread step after GetReleaseInfoTask that rebuilds the fragment's call bundles through
 * updateParams with the id that task stored.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

class ReleaseInfoRefreshTask implements Runnable {
  /**
   * Final parent task.
   */
  final GetReleaseInfoTask parentTask;

  ReleaseInfoRefreshTask(GetReleaseInfoTask parentTask) {
    this.parentTask = parentTask;
  }

  @Override
  public void run() {
    parentTask.fragment.updateParams();
  }
}
