package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;
import com.facebook.oxygen.appmanager.update.blacklist.storage.BlacklistStorage;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

public class BlacklistManager {
  private static volatile BlacklistManager instance;

  /**
   * Builds the singleton while the scoped injector is pushed on the registry. The pop runs in a
   * finally, so the registry stays balanced even if construction throws.
   */
  public static final BlacklistManager getInstance(InjectionContext injector, Object ignored) {
    if (instance == null) {
      synchronized (BlacklistManager.class) {
        PooledInjectionContext lock = PooledInjectionContext.obtain(instance, injector);
        if (lock != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              instance = new BlacklistManager(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            lock.release();
          }
        }
      }
    }
    return instance;
  }

  public BlacklistManager(InjectionContext injector) {
    // Get providers for both deps first, before setting the scope
    configProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, scope);
    blacklistStoreProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.blacklistStorage, scope);
    scope = new InjectionContext(0, injector);
  }

  private final Provider<FeatureFlags> configProvider;
  private final Provider<BlacklistStorage> blacklistStoreProvider;
  private InjectionContext scope;

  /**
   * Every public method reads the flag on each call and never caches it here. While the flag is
   * off, add and remove do nothing and getAll returns an empty list.
   */
  public void add(BlacklistEntry blacklistEntry) {
    if (!isEnabled()) {
      DebugLogger.debug("BlacklistManager", "Blacklist is Disabled");
      return;
    }
    blacklistStoreProvider.get().add(blacklistEntry);
  }

  public void remove(String packageName, int versionCode) {
    if (!isEnabled()) {
      DebugLogger.debug("BlacklistManager", "Blacklist is Disabled");
      return;
    }
    blacklistStoreProvider.get().remove(packageName, versionCode);
  }

  public ImmutableList<BlacklistEntry> getAll() {
    if (!isEnabled()) {
      DebugLogger.debug("BlacklistManager", "Blacklist is Disabled");
      return ImmutableList.of();
    }

    return blacklistStoreProvider.get().getEntries();
  }

  /**
   * Returns the first entry that matches both package name and version code. Null means either no
   * match or a disabled blacklist, and callers cannot tell the two apart.
   */
  public BlacklistEntry find(String packageName, int versionCode) {
    if (!isEnabled()) {
      DebugLogger.debug("BlacklistManager", "Blacklist is Disabled");
      return null;
    }
    ImmutableList<BlacklistEntry> entries = blacklistStoreProvider.get().getEntries();
    for (final BlacklistEntry entry : entries) {
      if (entry.packageName.equals(packageName) && entry.versionCode == versionCode) {
        return entry;
      }
    }

    return null;
  }

  /**
   * Reads appmanager_update_blacklist through the provider on every call.
   */
  public boolean isEnabled() {
    return configProvider.get().isEnabled("appmanager_update_blacklist");
  }
}
