/*
 * Receives the upload future's string and shows it as the track ID, then posts the share and
 * copy-path buttons. Unlike generation, it does not refresh the summary, because the callable
 * already did.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import com.google.common.util.concurrent.FutureCallback;

class UploadCallback implements FutureCallback<String> {
  final DiagnosticsFragment fragment;

  UploadCallback(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(String result) {
    fragment.showStatus("Upload successfully: track ID: " + result);
    fragment.showShareButton();
    fragment.showCopyPathButton();
  }

  @Override
  public void onFailure(Throwable failure) {
    fragment.showStatus("Failed to upload to server: " + failure);
  }
}
