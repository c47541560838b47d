/*
 * Marks a package as fallen back when its offline install is cancelled, using the no-release-info
 * reason and no update id; the ready and failed callbacks do nothing. Instances come from create,
 * which enters the injection scope around construction and always exits it afterwards.
 */
package com.facebook.oxygen.appmanager.localapk.offline;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.offline.OfflineInstallListener;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

/**
 * Records a Local APK fallback when an offline install is cancelled.
 */
public class LocalApkOfflineCallback implements OfflineInstallListener {
  @Override
  public void onInstallReady(
      String packageName,
      ReleaseInfo releaseInfo,
      UpdateInfo updateInfo) {
    // Do nothing
  }

  @Override
  public void onInstallFailed(String packageName) {
    // Do nothing
  }

  /**
   * Once this is recorded, isEnabledFor and isUsable return false for the package, and
   * copyApkToSandbox returns null. Packages that bundle no local APK are ignored inside
   * recordFallback, and recording twice just rewrites the same flag.
   */
  @Override
  public void onInstallCancelled(String packageName) {

    // Record a fallback for the package with the "no release info" reason.
    localApkManager.get().recordFallback(
        packageName,
        LocalApkManager.FallbackReason.noReleaseInfo,
        null);
  }

  private final Provider<LocalApkManager> localApkManager;

  private InjectionContext injectionScope;

  public static final LocalApkOfflineCallback create(
      InjectionContext ic, Object o$__scope) {
    try {
      InjectorRegistry.enterScope(ic);
      return new LocalApkOfflineCallback(ic);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public LocalApkOfflineCallback(InjectionContext scope) {
    localApkManager = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER,
            this.injectionScope);

    injectionScope = new InjectionContext(0, scope);
  }
}
