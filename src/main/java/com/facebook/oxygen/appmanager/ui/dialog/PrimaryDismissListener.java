/*
 * Primary-button handler for InstallFailureDialog that dismisses the dialog and then runs the
 * caller's ActionCallback within the same click.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class PrimaryDismissListener implements View.OnClickListener {
  private final InstallFailureDialog dialog;
  private final InstallFailureDialog.ActionCallback callback;

  PrimaryDismissListener(InstallFailureDialog dialog,
      InstallFailureDialog.ActionCallback callback) {
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    callback.onAction();
  }
}
