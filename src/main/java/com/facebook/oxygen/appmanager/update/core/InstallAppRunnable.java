/*
 * Performs one blocking installApp call through SdkAppClient and reports its outcome through a
 * SettableFuture, so the call can run on another thread while callers attach a callback to the
 * future.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.net.Uri;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.sdk.app.install.client.SdkAppClient;
import com.google.common.util.concurrent.SettableFuture;

class InstallAppRunnable implements Runnable {
    final SdkAppClient client;

    final EligibilityToken token;

    final Uri uri;

    final String packageName;

    final SettableFuture future;

    final UpdateInstaller outer;

    InstallAppRunnable(final UpdateInstaller outer, final SdkAppClient client, final EligibilityToken token, final Uri uri, final String packageName, final SettableFuture future) {
      super();
      this.outer = outer;
      this.client = client;
      this.token = token;
      this.uri = uri;
      this.packageName = packageName;
      this.future = future;
    }

    @Override
    public void run() {
      // Every throwable, including runtime errors, completes the future exceptionally, so the
      // future is always completed; a null result URI is set as it is.
      try {
        final Uri resultUri = this.client.installApp(this.token.getToken(), this.uri, this.packageName);
        this.future.set(resultUri);
      } catch (Throwable t) {
        this.future.setException(t);
      }
    }
  }
