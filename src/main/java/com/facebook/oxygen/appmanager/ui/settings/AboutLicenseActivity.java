/*
 * Shows the third-party notices page, whose URL comes from a string resource, in a WebView. An
 * error view is wired with a click listener that is given the same URL. Loading goes through
 * LicenseWebViewClient.
 */
package com.facebook.oxygen.appmanager.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.R;
import com.facebook.oxygen.common.activity.AuditedFragment;

public class AboutLicenseActivity extends AuditedFragment {
/**
 * Third Party Notice activity -- a webviewer displays the open source licence of third party
 */

  LinearLayout errorView;
  WebView webView;
  boolean loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String url = getString(R.string.third_party_url);

    setContentView(R.layout.account_license);
    setTitle(R.string.third_party_notices_activity_title);

    webView = (WebView) findViewById(R.id.wv);
    errorView = (LinearLayout) findViewById(R.id.connection_error);
    errorView.setOnClickListener(new RetryClickListener(this, url));
    webView.setWebViewClient(new LicenseWebViewClient(this));
    loadLicenseUrl(url);
  }

  /**
   * Hides both views and resets loading before each load, so every load through this method starts
   * from the same state as the first one in onCreate.
   */
  void loadLicenseUrl(final String url) {
    errorView.setVisibility(View.GONE);
    webView.setVisibility(View.GONE);
    loading = false;
    webView.loadUrl(url);
  }

}
