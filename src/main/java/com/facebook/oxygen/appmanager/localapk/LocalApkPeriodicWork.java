package com.facebook.oxygen.appmanager.localapk;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

/**
 * Periodically performs the following for Local APK:
 * 1) Delete stale Local APK files from the sandbox
 * 2) Delete the entries <Local APK package> -> <Local APK sandbox filename>
 * from shared preferences.
 */
public class LocalApkPeriodicWork implements PeriodicWorkTask {
  /**
   * Stale files are deleted before the name mappings are cleared. After clearing,
   * getSandboxFileName picks a new random name for each package, so a file left under an old name
   * is removed only once it ages out.
   */
  @Override
  public void run() {
    localApkManager.get().deleteStaleFiles();
    localApkManager.get().clearFilenameMappings();
  }

  @Override
  public String getName() {
    return "LocalApkPeriodicWork";
  }

  private final Provider<LocalApkManager> localApkManager;

  private InjectionContext injectionScope;

  public static final LocalApkPeriodicWork create(
      InjectionContext ic, Object o$__scope) {
    try {
      InjectorRegistry.enterScope(ic);
      return new LocalApkPeriodicWork(ic);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  LocalApkPeriodicWork(InjectionContext scope) {
    localApkManager = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER,
            this.injectionScope);
    injectionScope = new InjectionContext(0, scope);
  }
}
