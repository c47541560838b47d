/*
 * Handles the dialog's Apply On App Restart choice. It refreshes the preference's This run / Next
 * run summary and closes the dialog without restarting anything.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.content.DialogInterface;

class ApplyOnRestartClickListener implements DialogInterface.OnClickListener {
  final DiagnosticsModePreference preference;

  ApplyOnRestartClickListener(final DiagnosticsModePreference preference) {
    this.preference = preference;
  }

  public void onClick(DialogInterface dialog, int id) {
    preference.updateSummary();
    dialog.cancel();
  }
}
