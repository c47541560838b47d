/*
 * Installer client wired to the provider authority from ProviderContract, using the package
 * manager and content resolver taken from the injection context. It adds no behavior of its own,
 * so every call runs through InstallerClient.
 */
package com.facebook.oxygen.appmanager.installer.module;

import android.content.ContentResolver;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;

public class DefaultInstallerClient extends InstallerClient {
  /**
   * Unlike the other factories in these files, it builds the client directly, without entering an
   * injection scope.
   */
  public static final DefaultInstallerClient createInstance(
      InjectionContext big,
      Object arg_) {
    return new DefaultInstallerClient(
        SystemServiceModule.getPackageManager(
            big),
        SystemServiceModule.getContentResolver(
            big));

  }

  public DefaultInstallerClient(
      PackageManager packageManager,
      ContentResolver contentResolver) {
    super(
        ProviderContract.AUTHORITY,
        packageManager,
        contentResolver);

  }
}
