/*
 * Adapts the referrer binding to a javax Provider. StubRedirectManager calls get() each time it
 * builds a sideload-page intent, and the lookup goes through that manager's injector field at that
 * moment.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;

import javax.inject.Provider;

class RedirectReferrerProvider implements Provider {
    final StubRedirectManager manager;

    RedirectReferrerProvider(StubRedirectManager host) {
        this.manager = host;
    }

    public String getReferrer() {
        // The cast requires the bound value to be a String.
        return (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.REDIRECT_REFERRER_ID, this.manager.injector);
    }

    @Override
    public Object get() {
        return getReferrer();
    }
}
