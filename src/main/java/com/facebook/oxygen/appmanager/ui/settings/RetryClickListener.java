package com.facebook.oxygen.appmanager.ui.settings;

import android.view.View;

/** Reloads the notices page when the error view is tapped. */
class RetryClickListener implements View.OnClickListener {
  private final AboutLicenseActivity activity;
  private final String url;

  RetryClickListener(AboutLicenseActivity activity, String url) {
    this.activity = activity;
    this.url = url;
  }

  @Override
  public void onClick(View view) {
    activity.loadLicenseUrl(url);
  }
}
