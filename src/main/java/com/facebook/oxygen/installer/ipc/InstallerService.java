/*
 * Stub runs in the service: onTransact unpacks a call and forwards it to getPackageStatusDetailed
 * as the subclass implements it. Proxy runs in the client and packs the same arguments into a
 * Parcel. asInterface picks between the two, so callers use one interface either way. Both sides
 * must write and read the path, the dry-run flag and the caller package in the same order.
 */
package com.facebook.oxygen.installer.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The installer app's bound service (InstallerContract.createBindIntent()): hands it an APK path
 * and gets back the result bundle (error code and error), as InstallerContract reads it.
 */
public interface InstallerService extends IInterface {
  String DESCRIPTOR = "com.facebook.oxygen.installer.ipc.InstallerService";

  Bundle getPackageStatusDetailed(String apkPath, boolean dryRun, String callerPackage)
      throws RemoteException;

  abstract class Stub extends Binder implements InstallerService {
    static final int TRANSACTION_getPackageStatusDetailed = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      // Registers this object under DESCRIPTOR so that queryLocalInterface finds it within the
      // same process.
      attachInterface(this, DESCRIPTOR);
    }

    /** The local object when the service runs in this process, otherwise a proxy. */
    public static InstallerService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof InstallerService) {
        return (InstallerService) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Any other code, such as the framework's own transactions, goes to Binder.
      if (code != TRANSACTION_getPackageStatusDetailed) {
        return super.onTransact(code, data, reply, flags);
      }
      // Throws SecurityException when the parcel's interface token is not DESCRIPTOR.
      data.enforceInterface(DESCRIPTOR);
      // The boolean travels as an int, and any nonzero value reads as true.
      Bundle result =
          getPackageStatusDetailed(data.readString(), data.readInt() != 0, data.readString());
      reply.writeNoException();
      reply.writeBundle(result);
      return true;
    }

    private static class Proxy implements InstallerService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public Bundle getPackageStatusDetailed(String apkPath, boolean dryRun, String callerPackage)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(apkPath);
          data.writeInt(dryRun ? 1 : 0);
          data.writeString(callerPackage);
          remote.transact(TRANSACTION_getPackageStatusDetailed, data, reply, 0);
          // Rethrows an exception the service wrote in place of writeNoException.
          reply.readException();
          return reply.readBundle(getClass().getClassLoader());
        } finally {
          // Both parcels return to the pool even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
