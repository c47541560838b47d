/*
 * Cancelling the update dialog, for example with the back key, calls the activity's dismiss
 * method.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.content.DialogInterface;

/** Handles cancellation of the dialog. */
class UpdateDialogCancelListener implements DialogInterface.OnCancelListener {
  final UpdateActivity activity;

  UpdateDialogCancelListener(UpdateActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    this.activity.dismiss();
  }
}
