/*
 * Service connection for installer-service mode: once bound, it asks the service for the detailed
 * package status of one APK path and puts the reply's error code and any error into the fragment's
 * result text.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.os.Bundle;

import com.facebook.oxygen.installer.ipc.InstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;

class DirectInstallConnection extends InstallerFragment.InstallerConnection {
  final InstallerFragment fragment;
  final String packagePath;

  DirectInstallConnection(InstallerFragment fragment, String packagePath) {
    // The qualified super call is required because InstallerConnection is an inner class of
    // InstallerFragment and needs an enclosing instance.
    fragment.super();
    this.fragment = fragment;
    this.packagePath = packagePath;
  }

  @Override
  public void installWith(InstallerService service) {
    try {
      String packageName = this.fragment.appContext.getPackageName();

      Bundle result = service.getPackageStatusDetailed(this.packagePath, false, packageName);

      int errorCode = InstallerContract.getErrorCode(result);
      Throwable error = InstallerContract.getError(result);

      this.fragment.showResult(
          error, "Installed %s: %s",
          this.packagePath,
          ErrorCodes.stringifyErrorCode(errorCode));
    } catch (Throwable throwable) {
      // Any throwable from the IPC call, including a remote failure, becomes a failure message
      // instead of escaping into BinderInstallTask.
      this.fragment.showResult(throwable, "Failed to install %s", this.packagePath);
    }
  }
}
