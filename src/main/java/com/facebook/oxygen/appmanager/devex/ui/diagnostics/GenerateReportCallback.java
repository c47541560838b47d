/*
 * Receives the outcome of report generation. On success it posts, in this order, the status, the
 * refreshed file summary, and the share and copy-path buttons. On failure it shows the exception
 * text in the status view.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import com.google.common.util.concurrent.FutureCallback;

class GenerateReportCallback implements FutureCallback<Void> {
  final DiagnosticsFragment fragment;

  GenerateReportCallback(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(Void result) {
    fragment.showStatus("Report generated\n");
    fragment.refreshReportContent();
    fragment.showShareButton();
    fragment.showCopyPathButton();
  }

  @Override
  public void onFailure(Throwable failure) {
    fragment.showStatus("Failed to generate report: " + failure);
  }

}
