/*
 * Dismisses the dialog whose button was clicked and does nothing else; the remove dialog uses it
 * for its CANCEL button.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
  final PreferenceListFragment owner;

  CancelDialogListener(PreferenceListFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
