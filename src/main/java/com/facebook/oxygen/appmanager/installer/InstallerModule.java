/*
 * Supplies two process-wide singletons for talking to the installer: an InstallerService built on
 * an activity context and a serial executor, and an InstallerClient bound to the installer
 * contract provider authority. Each provide method uses double-checked locking over a volatile
 * static field and its own lock, so concurrent callers share one instance. ServiceIds gathers
 * binding keys from BindingIds for this module.
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerService;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.executors.serial.SerialListeningExecutorService;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;

/**
 * Provides the installer service and contract clients.
 */
public abstract class InstallerModule extends InjectionModule {
  public static final class ServiceIds {
    public static final int a = BindingIds.BindingKeys.INSTALLER_CLIENT;
    public static final int b = BindingIds.BindingKeys.INSTALLER_SERVICE;
    public static final int c = BindingIds.BindingKeys.M;
    public static final int d = BindingIds.BindingKeys.jW;
    public static final int e = BindingIds.BindingKeys.bb;
    public static final int f = BindingIds.BindingKeys.bx;
    public static final int g = BindingIds.BindingKeys.nz;
    public static final int h = BindingIds.BindingKeys.bG;
    public static final int i = BindingIds.BindingKeys.ce;
    public static final int j = BindingIds.BindingKeys.nm;
    public static final int PLATFORM_SIGNATURE_PROVIDER =
        BindingIds.BindingKeys.PLATFORM_SIGNATURE_PROVIDER;
  }

  private static volatile InstallerService installerClient;
  private static final Object installerLock = new Object();

  /**
   * The unlocked null check makes later calls cheap. Under the lock the current field is passed to
   * PooledInjectionContext.obtain, and a client is created only when obtain returns a context.
   * When it returns null, the field is returned as read, which can still be null.
   */
  public static final InstallerService provideInstallerClient(final InjectionContext injector, final Object ignored) {
    if (installerClient == null) {
      synchronized (installerLock) {
        PooledInjectionContext ctx = PooledInjectionContext.obtain(installerClient, injector);

        if (ctx != null) {
          try {
            // Dependencies are taken from the scoped injector. The pooled context is released in
            // finally even if construction throws, which leaves the field null so a later call
            // tries again.
            InjectionContext injectorLike = injector.getScopedInjector();
            installerClient = createInstallerClient(
                    ContextProviders.getActivityContext(injectorLike),
                    ExecutorsModule.getExecutorService(injectorLike));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return installerClient;
  }

  /**
   * Package-private factory kept apart from the locking, so the object can be built directly from
   * its two dependencies.
   */
  static InstallerService createInstallerClient(final Context context, final SerialListeningExecutorService executor) {
    return new InstallerService(context, executor);
  }

  private static volatile InstallerClient contractClient;
  private static final Object contractLock = new Object();

  public static final InstallerClient provideContractClient(final InjectionContext injector, final Object ignored) {
    if (contractClient == null) {
      synchronized (contractLock) {
        PooledInjectionContext ctx = PooledInjectionContext.obtain(contractClient, injector);

        if (ctx != null) {
          try {
            InjectionContext injectorLike = injector.getScopedInjector();
            // Unlike the service client, this one needs no context or executor: only the package
            // manager and the content resolver used to reach the contract provider.
            contractClient = createContractClient(
                    SystemServiceModule.getPackageManager(injectorLike),
                    SystemServiceModule.getContentResolver(injectorLike));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return contractClient;
  }

  static InstallerClient createContractClient(final PackageManager packageManager, final ContentResolver contentResolver) {
    return new InstallerClient(
            ProviderContract.AUTHORITY,
            packageManager,
            contentResolver);
  }


}
