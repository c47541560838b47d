/*
 * Background task for the upload button. It rewrites the report file, posts a summary refresh, and
 * returns the release protocol client's computeFileHash of that file as the future's result.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import java.io.IOException;
import java.util.concurrent.Callable;

class UploadReportCallable implements Callable<String> {
  final DiagnosticsFragment fragment;

  UploadReportCallable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public String call() throws IOException {
    return uploadReport();
  }

  public String uploadReport() throws IOException {
    fragment.createReportFile();
    fragment.refreshReportContent();
    return fragment.uploader.get().computeFileHash(fragment.reportFile);
  }
}
