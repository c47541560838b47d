// Stand-in for the family's installer app's bound service (InstallerContract.getServiceComponent()):
// it sets a package's enabled state for the app manager. From installer API version 2 installs and
// deletes go through InstallerProvider, so its older install and status calls are refused.
package com.facebook.oxygen.installer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.oxygen.installer.ipc.IInstallerService;

public class InstallerService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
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
    };
  }
}
