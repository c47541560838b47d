/*
 * Holds the injector binding key under which the first-party detector is registered.
 */
package com.facebook.oxygen.appmanager.firstparty.detection;

import com.facebook.inject.InjectionModule;

public class FirstPartyModule extends InjectionModule {

    public static final class BindingIds {
        public static final int bindingId = com.facebook.bindings.BindingIds.BindingKeys.FIRST_PARTY_DETECTOR;
    }

}
