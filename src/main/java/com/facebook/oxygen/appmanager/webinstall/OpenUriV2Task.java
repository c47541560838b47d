/*
 * Same as OpenUriTask but bound to WebInstallActivityV2. Running it starts an ACTION_VIEW intent
 * for the URI through that activity's launcher provider.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.Intent;
import android.net.Uri;

class OpenUriV2Task implements Runnable {
  final WebInstallActivityV2 activity;

  final Uri uri;

  OpenUriV2Task(WebInstallActivityV2 activity, Uri uri) {
    this.activity = activity;
    this.uri = uri;
  }

  @Override
  public void run() {
    Intent vIntent = new Intent(Intent.ACTION_VIEW, uri);
    activity.activityLauncher.get().startActivity(activity, vIntent);
  }
}
