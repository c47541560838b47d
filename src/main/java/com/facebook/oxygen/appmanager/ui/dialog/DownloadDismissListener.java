/*
 * Primary-button handler for InstallDownloadDialog that swaps the window's exit animation and then
 * hands dismissal and the action callback to a DelayedDismissTask.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.R;

class DownloadDismissListener implements View.OnClickListener {
  private final InstallDownloadDialog dialog;
  /**
   * Package-private so that DelayedDismissTask can invoke it after the dismiss.
   */
  final InstallDownloadDialog.ActionCallback callback;

  DownloadDismissListener(InstallDownloadDialog dialog,
      InstallDownloadDialog.ActionCallback callback) {
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public void onClick(View view) {
    // Switch to the download animation before the dialog is dismissed
    Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.windowAnimations = R.style.Animation_Dialog_Download;
    window.setAttributes(params);
    // The dismiss and the callback run later from the view's message queue, at least 1 ms after
    // this click, instead of inside it.
    view.postDelayed(new DelayedDismissTask(this, dialog), 1);
  }
}
