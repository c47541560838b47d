/*
 * Writes buildReportSummary's location and size text, or its fallback message, into the content
 * view.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

class ShowReportContentRunnable implements Runnable {
  final DiagnosticsFragment fragment;

  ShowReportContentRunnable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public void run() {
    fragment.diagnosticsContentView.setText(fragment.buildReportSummary());
  }
}
