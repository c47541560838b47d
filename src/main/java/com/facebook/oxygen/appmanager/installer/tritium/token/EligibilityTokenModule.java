/*
 * Holds the binding keys for the eligibility token feature: key 1 resolves the listener set, key 2
 * the token store and key 3 the token request factory.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/**
 * Injection module for Tritium eligibility token.
 */
public abstract class EligibilityTokenModule extends InjectionModule {

  public static final class EligibilityTokenModuleIds {
    public static final int ELIGIBILITY_KEY_1 = BindingIds.BindingKeys.ELIGIBILITY_TOKEN_LISTENERS;
    public static final int ELIGIBILITY_KEY_2 = BindingIds.BindingKeys.ELIGIBILITY_TOKEN_STORE;
    public static final int ELIGIBILITY_KEY_3 = BindingIds.BindingKeys.TOKEN_REQUEST_FACTORY;
  }
}
