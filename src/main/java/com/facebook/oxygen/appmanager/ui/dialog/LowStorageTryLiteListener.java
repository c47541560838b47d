/*
 * Primary action of the low-storage dialog in lite mode: it reports the
 * "insufficient_storage_dialog" referrer to the host activity, which must implement InputListener
 * or the cast fails.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;

/*package private*/ class LowStorageTryLiteListener implements InstallFailureDialog.ActionCallback {
  /*package private*/ final LowStorageDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  LowStorageTryLiteListener(LowStorageDialogFragment dialog, Activity activity) {
    mFragment = dialog;
    mActivity = activity;
  }

  @Override
  public void onAction() {
    ((InputListener)mActivity).onTextChanged("insufficient_storage_dialog");
  }
}
