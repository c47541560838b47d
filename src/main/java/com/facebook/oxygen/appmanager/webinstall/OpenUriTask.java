/*
 * Runnable that builds an ACTION_VIEW intent for the stored URI. It starts that intent from
 * WebInstallActivity through the activity's injected launcher provider.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.Intent;
import android.net.Uri;

/** Opens the given URI with a VIEW intent. */
class OpenUriTask implements Runnable {
  final WebInstallActivity activity;

  final Uri uri;

  OpenUriTask(WebInstallActivity activity, Uri uri) {
    this.activity = activity;
    this.uri = uri;
  }

  @Override
  public void run() {
    Intent vIntent = new Intent(Intent.ACTION_VIEW, uri);
    activity.activityLauncher.get().startActivity(activity, vIntent);
  }
}
