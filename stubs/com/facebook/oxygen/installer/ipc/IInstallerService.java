// Stand-in for the maker's installer app's service interface (its AIDL): the calls the app
// manager makes on the installer's binder.
package com.facebook.oxygen.installer.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInstallerService extends IInterface {
  Bundle getPackageStatus(String packageName) throws RemoteException;

  Bundle getPackageStatusDetailed(String packageName, boolean silent, String signatureHash)
      throws RemoteException;

  Bundle getPackageStatusForUser(String packageName, int state) throws RemoteException;

  Bundle getRunningAppProcesses() throws RemoteException;

  /** The installer's side: its binder, which calls in this process reach directly. */
  abstract class Stub extends Binder implements IInstallerService {
    private static final String DESCRIPTOR = "com.facebook.oxygen.installer.ipc.IInstallerService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The interface of a binder; null for a null binder or one of another interface. */
    public static IInstallerService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return local instanceof IInstallerService ? (IInstallerService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
