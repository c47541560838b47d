/*
 * Remote call run by InstallerService with the installer binder. It converts the binder to
 * IInstallerService and calls getPackageStatusDetailed with the package name, false and the
 * signature hash, returning the Bundle it gets. A null reply becomes an IllegalStateException, so
 * the result is never null.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.service.RemoteServiceClient;
import com.google.common.util.concurrent.SettableFuture;

class InstallAsyncCall extends RemoteServiceClient.AsyncCall {
  final InstallerService tService;
  final String packageName;
  final String signatureHash;

  InstallAsyncCall(
      InstallerService tService,
      SettableFuture callback,
      String packageName,
      String signatureHash) {
    // AsyncCall is an inner class of RemoteServiceClient, so the enclosing service instance is
    // supplied through this qualified super call, along with the future passed in.
    tService.super(callback);
    this.tService = tService;
    this.packageName = packageName;
    this.signatureHash = signatureHash;
  }

  @Override
  public Object invokeRemote(IBinder binder) throws RemoteException {
    return invokeInstall(binder);
  }

  public Bundle invokeInstall(IBinder binder) throws RemoteException {
    Bundle bundle =
        InstallerService.asInstallerInterface(binder)
            .getPackageStatusDetailed(
                packageName,
                false,
                signatureHash);
    if (bundle == null) {
      throw new IllegalStateException(
          "install() returned null.");
    }

    return bundle;
  }
}
