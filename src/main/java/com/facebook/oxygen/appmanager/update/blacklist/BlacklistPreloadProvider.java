package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class BlacklistPreloadProvider implements FlagSupplier {
  private static volatile BlacklistPreloadProvider instance;

  @Override
  public Object get() {
    return getFlags();
  }

  /**
   * Builds the shared instance lazily under the class lock. The volatile field lets later calls
   * skip the lock. If no SingletonLock is granted, the field is returned as it stands.
   */
  public static final BlacklistPreloadProvider getInstance(InjectionContext injector, Object ignored) {
    if (instance == null) {
      synchronized (BlacklistPreloadProvider.class) {
        PooledInjectionContext lock = PooledInjectionContext.obtain(instance, injector);
        if (lock != null) {
          try {
            // The scoped injector is resolved but not needed by the constructor.
            injector.getScopedInjector();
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
  public ImmutableList<FlagConfig> getFlags() {
    // This flag name must match the one BlacklistManager.isEnabled reads.
    return ImmutableList.of(new FlagConfig("appmanager_update_blacklist", false));
  }
}
