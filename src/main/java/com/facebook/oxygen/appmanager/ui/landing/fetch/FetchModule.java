/*
 * Names the three binding ids for the install flow launcher factory, provider and launcher.
 */
package com.facebook.oxygen.appmanager.ui.landing.fetch;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class FetchModule extends InjectionModule {

  /** Binding ids exposed by this module. */
  public static final class Ids {
    /**
     * Each id is an alias of a shared binding key, so it matches what the registry uses for these
     * types.
     */
    public static final int FIRST_ID = BindingIds.BindingKeys.INSTALL_FLOW_LAUNCHER_FACTORY;

    public static final int SECOND_ID = BindingIds.BindingKeys.INSTALL_FLOW_LAUNCHER_PROVIDER;

    public static final int THIRD_ID = BindingIds.BindingKeys.INSTALL_FLOW_LAUNCHER;
  }
}
