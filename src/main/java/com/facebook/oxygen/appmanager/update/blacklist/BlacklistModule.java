package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectionModule;

public abstract class BlacklistModule extends InjectionModule {
  /**
   * Binding ids for this package, equal to the matching Bindings.Ids values.
   */
  public static final class ResourceIds {
    public static final int blacklistPreloadProvider = Bindings.Ids.blacklistPreloadProvider;
    public static final int blacklistManager = Bindings.Ids.blacklistManager;
  }
}
