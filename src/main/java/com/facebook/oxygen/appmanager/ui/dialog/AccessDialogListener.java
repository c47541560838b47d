package com.facebook.oxygen.appmanager.ui.dialog;

/** The user accepted the access the app needs. */
public interface AccessDialogListener {
  void onAcceptClicked();
}
