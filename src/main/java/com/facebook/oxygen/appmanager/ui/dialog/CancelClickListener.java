/*
 * Click handler that cancels an InstallFailureDialog, so the dialog's cancel listener runs before
 * the dialog is dismissed.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

  private final InstallFailureDialog dialog;

  CancelClickListener(InstallFailureDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.cancel();
  }
}
