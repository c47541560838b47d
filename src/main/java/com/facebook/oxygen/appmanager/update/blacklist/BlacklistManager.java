package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.bindings.Bindings;
import com.facebook.debug.log.DebugLog;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.SingletonLock;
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
  public static final BlacklistManager getInstance(InjectorLike injector, Object ignored) {
    if (instance == null) {
      synchronized (BlacklistManager.class) {
        SingletonLock lock = SingletonLock.acquire(instance, injector);
        if (lock != null) {
          try {
            InjectorLike scopedInjector = injector.getScopeAwareInjector();
            try {
              InjectorRegistry.pushInjector(scopedInjector);
              instance = new BlacklistManager(scopedInjector);
            } finally {
              InjectorRegistry.popInjector();
            }
          } finally {
            lock.release();
          }
        }
      }
    }
    return instance;
  }

  public BlacklistManager(InjectorLike injector) {
    // Get providers for both deps first, before setting the scope
    configProvider = InjectorRegistry.getProvider(Bindings.Ids.featureFlags, scope);
    blacklistStoreProvider = InjectorRegistry.getProvider(Bindings.Ids.blacklistStorage, scope);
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
      DebugLog.log("BlacklistManager", "Blacklist is Disabled");
      return;
    }
    blacklistStoreProvider.get().add(blacklistEntry);
  }

  public void remove(String packageName, int versionCode) {
    if (!isEnabled()) {
      DebugLog.log("BlacklistManager", "Blacklist is Disabled");
      return;
    }
    blacklistStoreProvider.get().remove(packageName, versionCode);
  }

  public ImmutableList<BlacklistEntry> getAll() {
    if (!isEnabled()) {
      DebugLog.log("BlacklistManager", "Blacklist is Disabled");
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
      DebugLog.log("BlacklistManager", "Blacklist is Disabled");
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
