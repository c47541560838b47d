package com.facebook.oxygen.appmanager.updateownership;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.extras.Extras;

import javax.annotation.Nullable;

/**
 * Update ownership (Android 14): which installer owns an app's updates, and the update that the
 * app manager prepares for an app so that it can install it once the user hands it ownership.
 * Before Android 14 there is no ownership, and the checks throw UnsupportedOperationException.
 */
public class OwnershipManager {

  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<UpdateServiceClient> updateManager;
  private final Provider<UpdateInfoStore> updateInfoStore;

  public static final OwnershipManager create(InjectionContext injector, Object unused) {
    return new OwnershipManager(injector);
  }

  OwnershipManager(InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injector);
    packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injector);
    updateManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, injector);
    updateInfoStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE_ID, injector);
  }

  /** The package that owns the updates of the given one; null when none does or it is absent. */
  @Nullable
  public String getUpdateOwnerPackageName(String packageName) {
    ensureSupported();
    try {
      return packageManager.get().getInstallSourceInfo(packageName).getUpdateOwnerPackageName();
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** Ownership has to be handed over when another package than this one owns the updates. */
  public boolean isUpdateOwnershipNeeded(@Nullable String ownerPackageName) {
    ensureSupported();
    return ownerPackageName != null && !ownerPackageName.equals(context.get().getPackageName());
  }

  /**
   * Asks for an update of the package that waits for approval; the consent screen, whose intent
   * the update carries, approves it. False when the package is not installed.
   */
  public boolean startUpdateOwnershipPreparation(String packageName) {
    try {
      packageManager.get().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    Intent consent = new Intent(context.get(), UpdateOwnershipActivity.class);
    updateManager.get().updatePackage(
        packageName,
        UpdateInfoContract.Policy.EXPLICIT_APPROVAL,
        Extras.builder()
            .put("update_ownership_pending_intent", consent.toUri(Intent.URI_INTENT_SCHEME))
            .build());
    return true;
  }

  /** The package's update that is downloaded and waits for approval, or null. */
  @Nullable
  public UpdateInfo getReadyUpdateInfo(String packageName) {
    for (UpdateInfo info : updateInfoStore.get().findByName(packageName)) {
      if (info.getState() == UpdateInfoContract.UpdateState.WAITING_APPROVAL) {
        return info;
      }
    }
    return null;
  }

  private static void ensureSupported() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      throw new UnsupportedOperationException("Update ownership needs Android 14");
    }
  }
}
