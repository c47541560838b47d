/*
 * Click handler for the report-locally button. It starts report generation on the fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class GenerateReportClickListener implements View.OnClickListener {
  final DiagnosticsFragment fragment;

  GenerateReportClickListener(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public void onClick(final View v) {
    fragment.generateReport();
  }
}
