package com.facebook.oxygen.appmanager.ui.settings;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page once it has loaded, or the error view when it failed; the activity's loading flag
 * records a failure of the current load.
 */
class LicenseWebViewClient extends WebViewClient {
  private final AboutLicenseActivity activity;

  LicenseWebViewClient(AboutLicenseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    if (request.isForMainFrame()) {
      activity.loading = true;
      activity.webView.setVisibility(View.GONE);
      activity.errorView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (!activity.loading) {
      activity.webView.setVisibility(View.VISIBLE);
    }
  }
}
