/*
 * Shared listener that starts cross installs, both on request from CrossInstallActivity and as a
 * follow-up when an update finishes. onChanged runs on each UpdateInfo change. When an update has
 * reached SUCCESS and its snapshot names a real additional package that is not already a non-stub
 * install, it starts installing that package through CrossInstaller. CrossInstaller queues the
 * work on a background executor. The other callbacks ignore their events. getInstance creates the
 * single instance lazily under a class lock.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

public class CrossInstallUpdateListener implements UpdateInfoListener{
    /**
     * volatile so the unlocked null check in getInstance sees an instance fully published by
     * another thread.
     */
    private static volatile CrossInstallUpdateListener instance;

    private final Provider<CrossInstaller> crossInstaller;
    private final Provider<InstalledPackageChecker> packageChecker;
    private InjectionContext injectionContext;

    public static final CrossInstallUpdateListener getInstance(
        InjectionContext injectionContext, Object from) {
      // The outer check skips locking once the instance exists; inside the lock, construction
      // happens only when PooledInjectionContext.obtain returns a context, otherwise the current
      // value of instance is returned.
      if (instance == null) {
        synchronized (CrossInstallUpdateListener.class) {
          PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext);
          if (pooledContext != null) {
            try {
              InjectionContext scopedInjector = injectionContext.getInjector();
              // The inner finally always leaves the injector scope even if the constructor throws,
              // and the outer finally always releases the pooled context.
              try {
                InjectorRegistry.enterScope(scopedInjector);
                instance = new CrossInstallUpdateListener(scopedInjector);
              } finally {
                InjectorRegistry.exitScope();
              }
            } finally {
              pooledContext.release();
            }
          }
        }
      }
      return instance;
    }

    CrossInstallUpdateListener(InjectionContext injector) {
        crossInstaller = InjectorRegistry.getProvider(BindingKeys.CROSS_INSTALLER_ID, injectionContext);
        packageChecker = InjectorRegistry.getProvider(BindingKeys.INSTALLED_PACKAGE_CHECKER_ID, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    public void startCrossInstall(String packageName, boolean allowMobileDownload) {
        // Returns at once; the actual work runs on CrossInstaller's background executor.
        crossInstaller.get().install(allowMobileDownload, packageName);
    }

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {
    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> fieldsChanged) {
        String additionalPackageToInstall = updateInfo.getSnapshot()
          .getAdditionalPackageToInstall();

        // "invalid_package_name" is the marker CrossInstallActivity returns for a decline. The
        // installed-package test means that once the package is fully installed, later changes to
        // the same successful update do not start it again.
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.SUCCESS
          && additionalPackageToInstall != null
          && !"invalid_package_name".equals(additionalPackageToInstall)
          && !packageChecker.get().isNonStubInstall(additionalPackageToInstall)) {
            startCrossInstall(additionalPackageToInstall, updateInfo.getSnapshot().getDownloadAllowMetered());
        }

    }

    @Override
    public void onModuleChanged(
        UpdateInfo updateInfo,
        UpdateModuleInfo moduleInfo,
        Set<String> fieldsChanged) {}

    @Override
    public void onDeleted(UpdateInfo updateInfo) {}


}
