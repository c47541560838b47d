/*
 * Client for the bound installer service, built on RemoteServiceClient under the name "installer".
 * Each public call creates a SettableFuture, passes it to bindAndCall together with an AsyncCall
 * that runs the binder method, and returns a ResultFuture over that same future. The two-argument
 * constructor targets the service component from InstallerContract, and the other lets a caller
 * name a different component.
 */
package com.facebook.oxygen.appmanager.installer.remote;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.oxygen.installer.ipc.IInstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.sdk.service.RemoteServiceClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutorService;

public class InstallerService
    extends RemoteServiceClient {
  public InstallerService(
      Context context,
      ExecutorService callOnExecutor) {
    this(
        context,
        InstallerContract.getServiceComponent(),
        callOnExecutor);
  }

  public InstallerService(
      Context context,
      ComponentName serviceComponent,
      ExecutorService callOnExecutor) {
    super(
        context,
        "installer",
        serviceComponent,
        callOnExecutor);
  }

  /**
   * Stub.asInterface returns null for a null binder, so a missing binder fails here with the
   * binder in the message instead of with a NullPointerException at the remote call.
   */
  static IInstallerService asInstallerInterface(
      IBinder binder) {
    IInstallerService service =
        IInstallerService
            .Stub
            .asInterface(binder);
    if (service == null) {
      throw new IllegalStateException(
          "Cannot convert binder to interface: " + binder);
    }

    return service;
  }

  @Deprecated
  public ListenableFuture<Bundle> install(
      String packageName,
      String signatureHash) {
    SettableFuture callback = SettableFuture.create();
    bindAndCall(
        callback,
        new InstallAsyncCall(
            this,
            callback,
            packageName,
            signatureHash));

    return new ResultFuture<>(callback);
  }

  @Deprecated
  public ListenableFuture<Bundle> delete(String packageName) {
    SettableFuture future = SettableFuture.create();
    bindAndCall(
        future,
        new DeleteAsyncCall(
            this,
            future,
            packageName));

    return new ResultFuture<>(future);
  }

  public ListenableFuture<Bundle> setApplicationState(
      String packageName,
      int state) {
    SettableFuture future = SettableFuture.create();
    bindAndCall(
        future,
        new SetStateAsyncCall(
            this,
            future,
            packageName,
            state));

    return new ResultFuture<>(future);
  }

  public ListenableFuture<Bundle> setPreloadsSystemApps() {
    SettableFuture callback = SettableFuture.create();
    bindAndCall(
        callback,
        new RunningProcessesFetcher(
            this,
            callback));

    return new ResultFuture<>(callback);
  }
}
