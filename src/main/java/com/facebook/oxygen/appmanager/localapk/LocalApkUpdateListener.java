/*
 * Turns failed updates into a recorded local APK fallback through the injected LocalApkManager;
 * only onChanged does anything, while the creation, module-change and deletion callbacks are
 * empty. The static create method enters the given injection scope around construction and exits
 * it in a finally block, even if construction throws.
 */
package com.facebook.oxygen.appmanager.localapk;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

/**
 * Records a Local APK fallback when an update fails.
 */
public class LocalApkUpdateListener implements UpdateInfoListener {
  @Override
  public void onChanged(
      UpdateInfo update,
      Set<String> dirtyStateFlags) {

    // Record a fallback for failed updates, unless the error code read
    // with default -10001 is -4
    if (update.getState() == UpdateInfoContract.UpdateState.FAILED) {
      // Any other state, such as a successful or still running update, records nothing.
      if (update.getSnapshot().getInstallerErrorCode(-10001) != -4) {
        // The fallback uses the install-failure reason and the update's id. recordFallback skips
        // packages with no bundled local APK. Otherwise it sets a shared-preferences flag that the
        // periodic filename cleanup leaves alone, so isEnabledFor stays false for the package from
        // then on.
        localApkManager.get().recordFallback(
            update.getPackageName(),
            LocalApkManager.FallbackReason.installFailure,
            update.getUpdateId());
      }
    }
  }

  private final Provider<LocalApkManager> localApkManager;

  private InjectionContext injectionScope;

  public static final LocalApkUpdateListener create(
      InjectionContext ic, Object o$__scope) {
    try {
      InjectorRegistry.enterScope(ic);
      return new LocalApkUpdateListener(ic);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  LocalApkUpdateListener(InjectionContext scope) {
    localApkManager = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER,
            this.injectionScope);

    injectionScope = new InjectionContext(0, scope);
  }

  @Override
  public void onCreated(UpdateInfo update, CreationType creationType) {}

  @Override
  public void onModuleChanged(UpdateInfo updateInfo,
      UpdateModuleInfo updateModuleInfo,
      Set<String> dirtyStateFlags) {}

  @Override
  public void onDeleted(UpdateInfo update) {}
}
