/*
 * Declares an injection module whose single content id, contentId, is the binding key of the
 * update control rules manager.
 */
package com.facebook.oxygen.appmanager.update.controlrules;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

/**
 * Injection module for update control rules.
 */
public abstract class UpdateControlRulesModule extends InjectionModule {

  public static final class ResourceIds {
    public static final int contentId = BindingKeys.UPDATE_CONTROL_RULES_MANAGER;
  }
}
