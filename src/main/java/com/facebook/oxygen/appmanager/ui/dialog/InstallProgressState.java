package com.facebook.oxygen.appmanager.ui.dialog;

/** What the install progress dialog shows. */
public enum InstallProgressState {
  DOWNLOADING,
  INSTALLING,
  COMPLETED
}
