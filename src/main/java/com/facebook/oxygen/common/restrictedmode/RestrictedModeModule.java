package com.facebook.oxygen.common.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.AbstractModule;
import com.facebook.inject.Injector;
import com.facebook.inject.Provider;
import com.facebook.inject.ProviderBuilder;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class RestrictedModeModule extends AbstractModule {
  /**
   * controllerId is the key createControllerProvider resolves; changing it changes which
   * controller callers get.
   */
  public static final class RestrictedModeIds {
    public static final int controllerId = BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER;
    public static final int changeListenerId =
        BindingIds.BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER;
  }

  /** Provider of the {@link RestrictedModeController}. */
  public static final Provider createControllerProvider(Injector injector) {
    // Raw Provider, so callers cast the result to RestrictedModeController themselves.
    return ProviderBuilder.create(RestrictedModeIds.controllerId, injector, null);
  }
}
