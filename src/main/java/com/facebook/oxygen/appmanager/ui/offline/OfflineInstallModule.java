/*
 * Holds the injection keys for the offline install bindings and resolves the provider for the set
 * of OfflineInstallListener instances.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.Provider;

public abstract class OfflineInstallModule extends InjectionModule {

  /**
   * Returns the provider bound to the listener set key; OfflineInstallListeners takes it as its
   * Set provider.
   */
  public static final Provider listenerProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(Keys.listenerSetKey, injector, null);
  }

  /**
   * Aliases of BindingIds keys, so offline install code can name its bindings through this module.
   */
  public static final class Keys {
    public static final int listenerSetKey = BindingIds.BindingKeys.OFFLINE_INSTALL_LISTENER_SET_ID;
    public static final int cacheKey = BindingIds.BindingKeys.OFFLINE_INSTALL_CACHE_ID;
    public static final int listenersKey = BindingIds.BindingKeys.OFFLINE_INSTALL_LISTENERS_ID;
    public static final int schedulerKey = BindingIds.BindingKeys.OFFLINE_INSTALL_JOB_SCHEDULER_ID;
    public static final int fallbackKey = BindingIds.BindingKeys.OFFLINE_INSTALL_FALLBACK_ID;
  }
}
