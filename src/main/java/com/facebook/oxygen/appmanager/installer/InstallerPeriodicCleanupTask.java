/*
 * A periodic work task that, each time it runs, sends the installer a cleanup broadcast; getName
 * returns its fixed task name.
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

/**
 * Periodic task to send broadcasts to the installer to clean up times.
 */
public class InstallerPeriodicCleanupTask implements PeriodicWorkTask {
  static final String INSTALLER_CLEANUP_ACTION
      = "com.facebook.oxygen.installer.PERIODIC_CLEANUP";
  private InjectionContext __injectionContext;
  private final Provider<Context> context;

  public static final InstallerPeriodicCleanupTask create(InjectionContext injectorLike, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new InstallerPeriodicCleanupTask(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * The injection context is set before the provider lookup, so the context provider is resolved
   * against it.
   */
  public InstallerPeriodicCleanupTask(InjectionContext injectorLike) {
    this.__injectionContext = new InjectionContext(0, injectorLike);
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, __injectionContext);
  }

  @Override
  public void run() {
    final Intent cleanIntent = new Intent(INSTALLER_CLEANUP_ACTION);
    // Limits to installer app
    cleanIntent.setPackage(SdkConstants.INSTALLER_PACKAGE);
    // The second argument limits delivery to receivers holding the installer permission. Together
    // with setPackage, only the installer app holding that permission gets the cleanup action.
    context.get().sendBroadcast(cleanIntent, SdkConstants.INSTALLER_PERMISSION);
  }

  @Override
  public String getName() {
    return "InstallerPeriodicCleanup";
  }
}
