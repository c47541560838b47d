/*
 * Turns successful install flows reported through update info into install events for the shared
 * StubAppsPackageListener, so stubs are resolved for apps installed through this updater. Only
 * onChanged acts; the create, delete and module callbacks do nothing.
 */
package com.facebook.oxygen.appmanager.universalstub;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

/** Uses universal stubs updater flow to detect package installations of supported apps. */
public class StubAppsPackageUpdateInfoListener implements UpdateInfoListener {

  private final Provider<StubAppsPackageListener> packageListenerProvider;
  private InjectionContext injectionContext;

  public static final StubAppsPackageUpdateInfoListener
      getInstance( final InjectionContext eulog, final Object _params) {
    try {
      // The scope from eulog is entered only while the constructor looks up its provider, and it
      // is exited even if construction throws; unlike StubAppsPackageListener, every call builds a
      // new listener.
      InjectorRegistry.enterScope(eulog);
      return new StubAppsPackageUpdateInfoListener(eulog);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public StubAppsPackageUpdateInfoListener( final InjectionContext eulog) {
    packageListenerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.STUB_APPS_PACKAGE_LISTENER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, eulog);
  }

  @Override
  public void onChanged(UpdateInfo updateInfo, Set<String> updatedComponents) {
    // Acts only when the state component changed and the update is an INSTALL flow now in SUCCESS;
    // a change to any other component, or an INSTALL flow moving to another state, is ignored.
    if (updatedComponents.contains("state")
            && updateInfo.getFlow().equals(UpdateInfoContract.Flow.INSTALL)
            && updateInfo.getState().equals(UpdateInfoContract.UpdateState.SUCCESS)) {

      String packageName = updateInfo.getPackageName();
      DebugLogger.debug("StubAppsPackageUpdateInfoListener", "onChanged() packageName=%s", packageName);

      // Delegates to the same install path used for package events, so the stub mappings and the
      // flag decide the outcome there.
      packageListenerProvider.get().onPackageInstalled2(packageName);
    }
  }
  @Override
  public void onCreated(UpdateInfo info, CreationType creationType) {
    // not implemented
  }

  @Override
  public void onDeleted(UpdateInfo info) {
    // not implemented
  }

  @Override
  public void onModuleChanged(UpdateInfo info, UpdateModuleInfo moduleInfo,
      Set<String> updatedComponents) {
    // not implemented
  }
}
