package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

/*package private*/ class ActionClickListener implements View.OnClickListener {

  /**
   * Reference to the dialog so that it may be dismissed.
   */
  /*package private*/ final CancelUpdateDialogFragment mFragment;

  /**
   * Main constructor that simply stores the dialog locally.
   *
   * @param dialogFragment dialog that will be dismissed once the button is
   *     pressed.
   */
  /*package private*/ ActionClickListener(CancelUpdateDialogFragment dialogFragment) {
    mFragment = dialogFragment;
  }

  /**
   * The only action is mFragment.a(). Unlike ActionDismissListener, nothing is sent to the host.
   */
  @Override
  public void onClick(View v) {
    mFragment.dismiss();
  }
}
