/*
 * Wraps a primary-button listener so that the dialog is dismissed first and the wrapped listener
 * then gets the same clicked view.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

/*package private*/ class TryFacebookLiteButtonListener implements View.OnClickListener {
  /*package private*/ final TryFacebookLiteDialog mDialog;
  /*package private*/ final View.OnClickListener mListener;

  TryFacebookLiteButtonListener(TryFacebookLiteDialog dialog, View.OnClickListener listener) {
    mDialog = dialog;
    mListener = listener;
  }

  @Override
  public void onClick(View v) {
    // Unlike cancel, dismiss does not fire the dialog's cancel listener.
    mDialog.dismiss();
    mListener.onClick(v);
  }
}
