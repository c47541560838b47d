/*
 * Background task for report generation. It writes the report through the fragment's
 * createReportFile and returns null, so an IOException fails the future and reaches
 * GenerateReportCallback.onFailure.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import java.io.IOException;
import java.util.concurrent.Callable;

class GenerateFileCallable implements Callable<Void> {
  final DiagnosticsFragment fragment;

  GenerateFileCallable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public Void call() throws IOException {
    return createReportFile();
  }

  public Void createReportFile() throws IOException {
    fragment.createReportFile();
    return null;
  }
}
