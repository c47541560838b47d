/*
 * Exposes static lookups for the restricted mode bindings, each returning a provider resolved from
 * the given injector by an id from the nested RestrictedModeIds.
 */
package com.facebook.oxygen.common.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

import java.util.Set;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class RestrictedModeModule extends InjectionModule {
  public static final class RestrictedModeIds {
    /**
     * Aliases of BindingIds keys, so a lookup by one of these ids and a lookup by its key reach
     * the same binding.
     */
    public static final int controllerId = BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER;
    public static final int changeListenerId =
        BindingIds.BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER;
  }

  /** Provider of the {@link RestrictedModeController}. */
  public static final Provider createControllerProvider(InjectionContext injector) {
    // Uses the three-argument getProvider with a null last argument; the listener lookup below
    // uses the two-argument form and returns a typed provider.
    return InjectorRegistry.getProvider(RestrictedModeIds.controllerId, injector, null);
  }

  /** Provider of the listeners told of every restricted mode change; each part contributes. */
  public static final Provider<Set<RestrictedModeChangeListener>> getListenerSetProvider(
      InjectionContext injector) {
    return InjectorRegistry.getProvider(RestrictedModeIds.changeListenerId, injector);
  }
}
