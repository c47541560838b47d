/*
 * Dialog button handler that only dismisses the dialog and leaves the activity as it was.
 */
package com.facebook.oxygen.appmanager.ui.about;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
  final AboutActivity activity;

  DismissDialogListener(AboutActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
