/*
 * Opens a chooser that sends the report as a file URI with a wildcard MIME type. The chooser is
 * launched through the trusted intent launcher with the injected context.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.content.Intent;
import android.net.Uri;

import com.facebook.secure.intent.IntentLaunchers;

class ShareReportRunnable implements Runnable {
  final DiagnosticsFragment fragment;

  ShareReportRunnable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public void run() {
    // Does nothing when no report was generated or the file is missing, so tapping share early has
    // no effect.
    if(fragment.reportFile != null && fragment.reportFile.exists()) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fragment.reportFile));
      shareIntent.setType("*/*");
      IntentLaunchers.getInstance().getTrustedLauncher().launchActivity(Intent.createChooser(shareIntent, "Share Diagnostics Report"), fragment.contextProvider.get());
    }
  }
}
