/*
 * Runs one remote call for the running app processes through RemoteServiceClient's async call
 * mechanism, with the result delivered through the future given at construction. invokeRemote
 * passes the binder to getRunningAppProcesses, which converts it with
 * InstallerService.asInstallerInterface.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.service.RemoteServiceClient;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A {@link RemoteServiceClient.AsyncCall} for getting the list of running processes from
 * {@link InstallerService}
 */
class RunningProcessesFetcher extends RemoteServiceClient.AsyncCall {
  RunningProcessesFetcher(InstallerService injector, SettableFuture future) {
    // AsyncCall is an inner class, so this qualified super call makes injector its enclosing
    // instance.
    injector.super(future);
  }

  @Override
  public Object invokeRemote(IBinder binder) throws RemoteException {
    return getRunningAppProcesses(binder);
  }

  public Bundle getRunningAppProcesses(IBinder binder) throws RemoteException {
    Bundle bundle = InstallerService.asInstallerInterface(binder).getRunningAppProcesses();
    // A null Bundle becomes an IllegalStateException, so invokeRemote never returns null.
    if (bundle == null) {
      throw new IllegalStateException("getRunningAppProcesses() returned null");
    }
    return bundle;
  }
}
