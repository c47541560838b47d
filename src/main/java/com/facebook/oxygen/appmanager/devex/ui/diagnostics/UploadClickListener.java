/*
 * Click handler for the report-to-server button. It starts the upload flow on the fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class UploadClickListener implements View.OnClickListener {
  final DiagnosticsFragment fragment;

  UploadClickListener(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public void onClick(final View v) {
    fragment.uploadReport();
  }
}
