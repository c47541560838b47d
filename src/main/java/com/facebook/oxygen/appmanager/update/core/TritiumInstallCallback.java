/*
 * Completes an install started through the Tritium SDK client. When installApp yields a session
 * URI, it asks the same client with the same token for the install status and forwards that code
 * and message to handleInstallResult. A null URI, a failed status lookup or a failed call is
 * reported with code -10001.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.net.Uri;
import android.os.DeadObjectException;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.sdk.app.install.client.SdkAppClient;
import com.facebook.oxygen.sdk.app.tritium.api.TritiumInstallStatus;
import com.google.common.util.concurrent.FutureCallback;

class TritiumInstallCallback implements FutureCallback<Uri> {
    final UpdateInfo update;

    final SdkAppClient client;

    final EligibilityToken token;

    final UpdateInstaller outer;

    TritiumInstallCallback(final UpdateInstaller outer, final UpdateInfo update, final SdkAppClient client, final EligibilityToken token) {
      super();
      this.outer = outer;
      this.update = update;
      this.client = client;
      this.token = token;
    }

    @Override
    public void onSuccess(final Uri operationSessionUri) {
      // A null URI is reported with a fixed message and no throwable.
      if (operationSessionUri == null) {
        this.outer.handleInstallResult(this.update, -10001, "Tritium API: URI from InstallApp is null.", null);
      } else {
        try {
          final TritiumInstallStatus status = this.client.getInstallStatus(this.token.getToken(), operationSessionUri);
          // When the status comes back null, no result is reported for this update.
          if (status != null) {
            this.outer.handleInstallResult(this.update, status.getResultCode(), status.getMessage(), null);
          }
        } catch (Throwable err) {
          this.outer.handleInstallResult(this.update, -10001, "Tritium API: cannot retrieve install status.", err);
        }
      }
    }

    @Override
    public void onFailure(final Throwable err) {
      DebugLogger.debug(UpdateInstaller.TAG, "Tritium API call failure.", err);
      // A DeadObjectException is only logged and no result is reported; every other failure is
      // passed on with code -10001.
      if (!(err instanceof DeadObjectException)) {
        this.outer.handleInstallResult(this.update, -10001, null, err);
      }
    }
  }
