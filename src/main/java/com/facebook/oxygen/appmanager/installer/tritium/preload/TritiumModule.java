/*
 * Injection module for Tritium whose only content is its module id, taken from the shared binding
 * keys.
 */
package com.facebook.oxygen.appmanager.installer.tritium.preload;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/**
 * Injection module for Tritium.
 */
public class TritiumModule extends InjectionModule {

  public static final class TritiumModuleIds {
    public static final int MODULE_ID = BindingIds.BindingKeys.TRITIUM_MODULE;
  }
}
