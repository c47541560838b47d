/*
 * Remote call run by InstallerService with the installer binder. It converts the binder to
 * IInstallerService and calls getPackageStatusForUser with the package name and the stored int,
 * returning the Bundle it gets. A null reply becomes an IllegalStateException, so the result is
 * never null.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.service.RemoteServiceClient;
import com.google.common.util.concurrent.SettableFuture;

class SetStateAsyncCall extends RemoteServiceClient.AsyncCall {
  final InstallerService tService;
  final String packageName;
  final int state;

  SetStateAsyncCall(
      InstallerService tService,
      SettableFuture callback,
      String packageName,
      int state) {
    // AsyncCall is an inner class of RemoteServiceClient, so the enclosing service instance is
    // supplied through this qualified super call, along with the future passed in.
    tService.super(callback);
    this.tService = tService;
    this.packageName = packageName;
    this.state = state;
  }

  @Override
  public Object invokeRemote(IBinder binder) throws RemoteException {
    return invokeSetState(binder);
  }

  public Bundle invokeSetState(IBinder binder) throws RemoteException {
    Bundle bundle =
        InstallerService.asInstallerInterface(binder)
            .getPackageStatusForUser(packageName, state);
    if (bundle == null) {
      throw new IllegalStateException(
          "setApplicationState() returned null");
    }

    return bundle;
  }
}
