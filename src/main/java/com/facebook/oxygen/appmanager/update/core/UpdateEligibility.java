/*
 * Decides whether module updates may run on this device. isUpdateEnabled requires API level 21 or
 * newer, an enabled preload SDK of the Facebook preload program type that supports API version 6,
 * the kill-switch flag off and the modularity gate open, each read from injected services.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.util.ModularityGate;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateEligibility {
  /**
   * Lazily created singleton; volatile for the double-checked null test in getInstance.
   */
  private static volatile UpdateEligibility sInstance;
  private InjectionContext injector;

  public static final UpdateEligibility getInstance(final InjectionContext injectorLike,
      final Object staticInitIgnored) {
    if (sInstance == null) {
      synchronized (UpdateEligibility.class) {
        final InjectionContext injectorLike2;
        // Built only when a pooled injection context is obtained; the context is released in
        // finally.
        final PooledInjectionContext pooledApC =
            PooledInjectionContext.obtain(sInstance, injectorLike);
        if (pooledApC != null) {
          try {
            sInstance = new UpdateEligibility(injectorLike2 = injectorLike.getApplicationInjector());
          } finally {
            pooledApC.release();
          }
        }
      }
    }
    return sInstance;
  }

  public UpdateEligibility(final InjectionContext injectorLike) {
    this.injector = new InjectionContext(3, injectorLike);
  }

  /**
   * Accessors
   */

  public static boolean isLollipopOrNewer() {
    // API level 21 is Lollipop; isNougatOrNewer below uses 24, which is Nougat.
    return Build.VERSION.SDK_INT >= 21;
  }

  public static boolean isNougatOrNewer() {
    return Build.VERSION.SDK_INT >= 24;
  }

  /**
   * Public interface
   */

  public boolean isKillSwitchEnabled() {
    // When this flag is enabled, it acts as a kill switch and isUpdateEnabled returns false.
    return ((FeatureFlags) ServiceLocator.getInstance(0,
        BindingIds.BindingKeys.FEATURE_FLAGS, this.injector))
        .isEnabled("appmanager_modules_manager_killswitch");
  }

  public boolean isUpdateEnabled() {
    // The checks short-circuit in order: the SDK level test runs first, and the modularity gate is
    // only consulted when every earlier check has passed.
    return isLollipopOrNewer() && hasFacebookPreloadSdk() && !isKillSwitchEnabled() &&
        ((ModularityGate) ServiceLocator.getInstance(2,
            BindingIds.BindingKeys.MODULARITY_GATE_ID, this.injector)).isModularityEnabled();
  }

  private boolean hasFacebookPreloadSdk() {
    final SdkStatusCollector sdkCollector = (SdkStatusCollector) ServiceLocator.getInstance(1,
            BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, this.injector);
    // One matching SDK is enough to return true; an empty list returns false.
    for (final PreloadSdkInfo sdk : sdkCollector.listPreloadSdks()) {
      if (isFacebookPreloadProgram(sdk)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isFacebookPreloadProgram(final PreloadSdkInfo sdk) {
    // All three conditions are needed, so an SDK that is enabled and of the right type but does
    // not support API version 6 is rejected.
    return sdk.isEnabled && PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM.equals(sdk.sdkType)
        && sdk.supportsApiVersion(6);
  }
}
