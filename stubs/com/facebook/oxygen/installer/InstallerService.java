// Stand-in for the family's installer app's bound service (InstallerContract.getServiceComponent()):
// it sets a package's enabled state for the app manager, and installs the APK file that the dev
// hub's installer screen names (the install transaction of ipc.InstallerService on the same binder)
// in a PackageInstaller session, answering with the system's status. From installer API version 2
// the app manager's installs and deletes go through InstallerProvider, so its older install and
// status calls are refused.
package com.facebook.oxygen.installer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.facebook.oxygen.installer.ipc.IInstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InstallerService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    Binder install = new com.facebook.oxygen.installer.ipc.InstallerService.Stub() {
      @Override
      public Bundle getPackageStatusDetailed(String apkPath, boolean dryRun, String callerPackage) {
        return install(apkPath, dryRun);
      }
    };
    return new IInstallerService.Stub() {
      @Override
      public Bundle getPackageStatusForUser(String packageName, int state) {
        getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
        Bundle result = new Bundle();
        result.putInt("result_code", 1);
        return result;
      }

      @Override
      public Bundle getPackageStatus(String packageName) {
        throw new UnsupportedOperationException("Installer API " + InstallerProvider.API_VERSION + ": use the provider");
      }

      @Override
      public Bundle getPackageStatusDetailed(String packageName, boolean silent, String signatureHash) {
        throw new UnsupportedOperationException("Installer API " + InstallerProvider.API_VERSION + ": use the provider");
      }

      @Override
      public Bundle getRunningAppProcesses() {
        throw new UnsupportedOperationException("Installer API " + InstallerProvider.API_VERSION + ": use the provider");
      }

      /** Calls from a proxy of the dev hub's interface reach its install. */
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return install.transact(code, data, reply, flags);
      }
    };
  }

  /**
   * Writes the APK file into a new session and commits it (a dry run abandons it), waiting for the
   * system's status: error_code SUCCESS, else the failure as error (a missing file as an illegal
   * argument). Installs run one at a time.
   */
  private synchronized Bundle install(String apkPath, boolean dryRun) {
    Bundle result = new Bundle();
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    BlockingQueue<Intent> status = new ArrayBlockingQueue<>(1);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        status.offer(intent);
      }
    };
    String action = getPackageName() + ".INSTALL_STATUS";
    HandlerThread statusThread = new HandlerThread("install-status");
    statusThread.start();
    registerReceiver(receiver, new IntentFilter(action), null, new Handler(statusThread.getLooper()),
        Context.RECEIVER_NOT_EXPORTED);
    try (FileInputStream in = new FileInputStream(apkPath)) {
      int sessionId = installer.createSession(
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (OutputStream out = session.openWrite("base.apk", 0, new File(apkPath).length())) {
          in.transferTo(out);
        }
        if (dryRun) {
          session.abandon();
          result.putInt("error_code", ErrorCodes.SUCCESS);
          return result;
        }
        session.commit(PendingIntent.getBroadcast(this, sessionId, new Intent(action).setPackage(getPackageName()),
            PendingIntent.FLAG_MUTABLE).getIntentSender());
        Intent done = status.poll(60, TimeUnit.SECONDS);
        if (done == null) {
          throw new TimeoutException("No status for session " + sessionId);
        }
        int code = done.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        result.putInt("error_code", code == PackageInstaller.STATUS_SUCCESS ? ErrorCodes.SUCCESS
            : ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
        if (code != PackageInstaller.STATUS_SUCCESS) {
          result.putSerializable("error", new IllegalStateException("Install status " + code + " "
              + done.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
        }
      }
    } catch (Exception e) {
      result.putInt("error_code", e instanceof FileNotFoundException ? ErrorCodes.ILLEGAL_ARGUMENT_ERROR
          : ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      result.putSerializable("error", e);
    } finally {
      unregisterReceiver(receiver);
      statusThread.quit();
    }
    return result;
  }
}
