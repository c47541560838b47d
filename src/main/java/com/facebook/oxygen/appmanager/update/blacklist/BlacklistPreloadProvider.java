package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.inject.InjectorLike;
import com.facebook.inject.SingletonLock;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class BlacklistPreloadProvider implements FlagSupplier {
  private static volatile BlacklistPreloadProvider instance;

  @Override
  public Object get() {
    return getFlagConfigs();
  }

  /**
   * Builds the shared instance lazily under the class lock. The volatile field lets later calls
   * skip the lock. If no SingletonLock is granted, the field is returned as it stands.
   */
  public static final BlacklistPreloadProvider getInstance(InjectorLike injector, Object ignored) {
    if (instance == null) {
      synchronized (BlacklistPreloadProvider.class) {
        SingletonLock lock = SingletonLock.acquire(instance, injector);
        if (lock != null) {
          try {
            // The scoped injector is resolved but not needed by the constructor.
            injector.getScopeAwareInjector();
            instance = new BlacklistPreloadProvider();
          } finally {
            lock.release();
          }
        }
      }
    }
    return instance;
  }

  @Override
  public ImmutableList<FlagConfig> getFlagConfigs() {
    // This flag name must match the one BlacklistManager.isEnabled reads.
    return ImmutableList.of(new FlagConfig("appmanager_update_blacklist", false));
  }
}
