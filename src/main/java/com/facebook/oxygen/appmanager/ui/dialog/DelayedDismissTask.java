/*
 * Runnable posted by DownloadDismissListener that dismisses the download dialog and then invokes
 * the callback that listener holds.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

class DelayedDismissTask implements Runnable {

  private final DownloadDismissListener clickListener;
  private final InstallDownloadDialog dialog;

  DelayedDismissTask(DownloadDismissListener clickListener, InstallDownloadDialog dialog) {
    this.clickListener = clickListener;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.dismiss();
    // The callback is read through the listener's package-private field when the task runs.
    clickListener.callback.onAction();
  }
}
