/*
 * Turns package-change callbacks into messages for the update service client: an update of this
 * app's own package becomes sendMyPackageUpdated, and a change to any other package becomes
 * sendPackageEvent with that package name.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;

public class PackageUpdatedListener implements DeltaPackageListener, MyPackageUpdatedListener {

  private static final String TAG = "PackageUpdatedListener";

  @Override
  public void onMyPackageUpdated() {
    // Both callbacks look the client up from injector on every event rather than keeping a
    // reference, so they only work once the constructor has set injector.
    DebugLogger.debug(TAG, "onMyPackageUpdated()");
    ((UpdateServiceClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_MANAGER2, injector)).sendMyPackageUpdated();
  }

  @Override
  public void onPackageChanged(String packageName) {
    DebugLogger.debug(TAG, "onPackageEvent(): package=%s", packageName);
    ((UpdateServiceClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_MANAGER2, injector)).sendPackageEvent(packageName);
  }

  private InjectionContext injector;
  public static final PackageUpdatedListener create(InjectionContext onApplicationContext, Object ignore) {
    return new PackageUpdatedListener(onApplicationContext);
  }

  public PackageUpdatedListener(InjectionContext onApplicationContext) {
    // create() and the constructor both end here, wrapping the passed application context in this
    // listener's own context.
    injector = new InjectionContext(1, onApplicationContext);
  }
}
