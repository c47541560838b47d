/*
 * Secondary-button listener that cancels the dialog rather than dismissing it, so the dialog's
 * cancel listener fires just as it does on a back press.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

/*package private*/ class TryFacebookLiteCancelListener implements View.OnClickListener {
  /*package private*/ final TryFacebookLiteDialog mDialog;

  TryFacebookLiteCancelListener(TryFacebookLiteDialog dialog) {
    mDialog = dialog;
  }

  @Override
  public void onClick(View v) {
    mDialog.cancel();
  }
}
