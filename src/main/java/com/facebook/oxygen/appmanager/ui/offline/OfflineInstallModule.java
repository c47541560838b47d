package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.Injector;
import com.facebook.inject.InjectorModule;
import com.facebook.inject.Provider;
import com.facebook.inject.ProviderBuilder;

/**
 * Binding keys and the listener set provider for offline install.
 */
public abstract class OfflineInstallModule extends InjectorModule {

  /**
   * Provider of the listener set that OfflineInstallListeners iterates.
   */
  public static final Provider listenerProvider(Injector injector) {
    return ProviderBuilder.getSetProvider(Keys.listenerSetKey, injector, null);
  }

  public static final class Keys {
    /**
     * schedulerKey has the same binding ID that OfflineInstallCleanup and
     * OfflineInstallStateTracker use for the scheduler.
     */
    public static final int listenerSetKey = BindingIds.BindingKeys.OFFLINE_INSTALL_LISTENER_SET_ID;
    public static final int cacheKey = BindingIds.BindingKeys.OFFLINE_INSTALL_CACHE_ID;
    public static final int listenersKey = BindingIds.BindingKeys.OFFLINE_INSTALL_LISTENERS_ID;
    public static final int schedulerKey = BindingIds.BindingKeys.OFFLINE_INSTALL_JOB_SCHEDULER_ID;
    public static final int fallbackKey = BindingIds.BindingKeys.OFFLINE_INSTALL_FALLBACK_ID;
  }
}
