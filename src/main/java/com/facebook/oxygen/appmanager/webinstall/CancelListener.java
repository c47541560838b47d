/*
 * Receives a dialog's cancel event and does nothing with it; it only stores the activity it was
 * built with.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

  final WebInstallActivity activity;

  CancelListener(WebInstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dlg) {
    // Cancelling the dialog needs no further action.
  }
}
