/*
 * Remote call run by InstallerService with the installer binder. It converts the binder to
 * IInstallerService, calls getPackageStatus for the stored package name and hands back the
 * resulting Bundle, so a null reply surfaces as an IllegalStateException instead of a null result.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.service.RemoteServiceClient;
import com.google.common.util.concurrent.SettableFuture;

class DeleteAsyncCall extends RemoteServiceClient.AsyncCall {
  final InstallerService tService;
  final String packageName;

  DeleteAsyncCall(
      InstallerService tService,
      SettableFuture callback,
      String packageName) {
    // AsyncCall is an inner class of RemoteServiceClient, so the enclosing InstallerService
    // instance is supplied through this qualified super call, along with the future passed in.
    tService.super(callback);
    this.tService = tService;
    this.packageName = packageName;
  }

  @Override
  public Object invokeRemote(IBinder binder) throws RemoteException {
    return invokeDelete(binder);
  }

  public Bundle invokeDelete(IBinder binder) throws RemoteException {
    Bundle response =
        InstallerService.asInstallerInterface(binder).getPackageStatus(packageName);
    if (response == null) {
      throw new IllegalStateException("delete() returned null");
    }
    return response;
  }
}
