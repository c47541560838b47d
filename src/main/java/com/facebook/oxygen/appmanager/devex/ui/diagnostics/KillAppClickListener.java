/*
 * Handles the dialog's Kill choice by ending the app's own process and then calling
 * System.exit(-1), so the new diagnostics mode takes effect on the next start.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.content.DialogInterface;

class KillAppClickListener implements DialogInterface.OnClickListener {
  final DiagnosticsModePreference preference;

  KillAppClickListener(final DiagnosticsModePreference preference) {
    this.preference = preference;
  }

  public void onClick(DialogInterface dialog, int id) {
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(-1);
  }
}
