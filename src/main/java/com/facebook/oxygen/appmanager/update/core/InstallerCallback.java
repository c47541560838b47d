/*
 * Turns the asynchronous result of an installer request into a call to
 * UpdateInstaller.handleInstallResult. On success, the result code and error are read from the
 * returned Bundle. On failure, code -10001 and the throwable are passed on. The exception is when
 * updating the installer package itself drops the binder connection, which is reported to
 * UpdateInstallerManager as a version success instead.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.os.Bundle;
import android.os.DeadObjectException;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.util.concurrent.FutureCallback;

class InstallerCallback implements FutureCallback<Bundle> {
    final UpdateInstaller installer;

    final UpdateInfo update;

    InstallerCallback(final UpdateInstaller installer, final UpdateInfo update) {
      super();
      this.installer = installer;
      this.update = update;
    }

    @Override
    public void onFailure(final Throwable throwable) {
      // A dead installer connection while the installer package itself is updated counts as success.
      if (SdkConstants.INSTALLER_PACKAGE.equals(this.update.getPackageName()) && (throwable instanceof DeadObjectException)) {
        DebugLogger.debug(UpdateInstaller.TAG, throwable, "Assuming installer success: %s", this.update);
        ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.installer.injector)).onInstallVersionSuccess(this.update);
      } else {
        // All other failures, including a DeadObjectException for any other package, are passed
        // with code -10001, a null message and the throwable.
        this.installer.handleInstallResult(this.update, -10001, null, throwable);
      }
    }

    @Override
    public void onSuccess(final Bundle bundle) {
      // The code and the error are both forwarded whatever the code is, so handleInstallResult
      // decides whether the install succeeded.
      final int resultCode = InstallerContract.getResultCode(bundle);
      final Throwable error = InstallerContract.getError(bundle);
      this.installer.handleInstallResult(this.update, resultCode, null, error);
    }
  }
