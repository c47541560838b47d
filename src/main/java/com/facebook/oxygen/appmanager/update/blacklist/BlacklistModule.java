package com.facebook.oxygen.appmanager.update.blacklist;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class BlacklistModule extends InjectionModule {
  /**
   * Binding ids for this package, equal to the matching Bindings.Ids values.
   */
  public static final class ResourceIds {
    public static final int blacklistPreloadProvider = BindingIds.BindingKeys.blacklistPreloadProvider;
    public static final int blacklistManager = BindingIds.BindingKeys.blacklistManager;
  }
}
