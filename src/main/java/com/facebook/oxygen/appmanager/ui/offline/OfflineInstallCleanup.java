/*
 * Prunes offline install state held by OfflineInstallJobScheduler in response to package changes
 * and periodic work runs. A changed package whose installed versionCode is above 1 has its pending
 * install canceled asynchronously. Each periodic run cancels the system job if the store is empty,
 * then wipes the store if no job is pending.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

public class OfflineInstallCleanup implements DeltaPackageListener, PeriodicWorkTask {
  private final Provider<PackageManager> packageManager;
  private final Provider<OfflineInstallJobScheduler> scheduler;

  private InjectionContext injectionContext;

  /**
   * Builds a new instance inside the injector scope; the finally block exits the scope even if
   * construction throws.
   */
  public static final OfflineInstallCleanup getInstance(InjectionContext injector, Object obj) {
    try {
      InjectorRegistry.enterScope(injector);
      return new OfflineInstallCleanup(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  OfflineInstallCleanup(InjectionContext injector) {
    this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
    this.scheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.OFFLINE_INSTALL_JOB_SCHEDULER_ID, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onPackageChanged(String packageName) {
    try {
      PackageInfo info = packageManager.get().getPackageInfo(packageName, 0);
      // Uses the same threshold as the job service's isPackageInstalled: only a versionCode above
      // 1 cancels the pending install.
      if (info.versionCode > 1) {
        scheduler.get().cancelInstallAsync(packageName, "already installed");
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A package that is not found only prints a stack trace; nothing is canceled.
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    cleanup();
  }

  private void cleanup() {
    // These are two separate repairs: an empty store with a live job loses the job, and a store
    // with no pending job loses its records.
    scheduler.get().cancelJobIfEmpty();
    scheduler.get().clearJobsIfUnscheduled();
  }

  @Override
  public String getName() {
    return "OfflineInstallJobCleanup";
  }
}
