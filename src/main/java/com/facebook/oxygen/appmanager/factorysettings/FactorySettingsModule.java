/*
 * Declares the binding keys under which the factory-settings resources are registered, so callers
 * can look them up by a module-scoped name.
 */
package com.facebook.oxygen.appmanager.factorysettings;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class FactorySettingsModule extends InjectionModule {
  /** IDs for resources provided by this module */
  public static final class ResourceIds {
    /**
     * Each constant only aliases a shared BindingKeys value.
     */
    public static final int ENVIRONMENT_ID = BindingIds.BindingKeys.FACTORY_SETTINGS_ENVIRONMENT;
    public static final int STORAGE_ID = BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE;
    public static final int RESOURCE_ID = BindingIds.BindingKeys.FACTORY_SETTINGS_RESOURCE;
    public static final int SYSTEM_PROPERTIES_ID = BindingIds.BindingKeys.SYSTEM_PROPERTIES;
  }
}
