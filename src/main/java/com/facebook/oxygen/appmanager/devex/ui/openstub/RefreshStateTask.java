/*
 * Posted to the UI executor by StartDownloadCheckTask once its check ends, so updateParams
 * rebuilds the bundles with the update id that task stored.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

class RefreshStateTask implements Runnable {
  /**
   * Final parent task.
   */
  final StartDownloadCheckTask parentTask;

  /**
   * Constructor.
   */
  RefreshStateTask(StartDownloadCheckTask parentTask) {
    this.parentTask = parentTask;
  }

  @Override
  public void run() {
    parentTask.fragment.updateParams();
  }
}
