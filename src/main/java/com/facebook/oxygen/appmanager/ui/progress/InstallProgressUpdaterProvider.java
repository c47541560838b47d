/*
 * Assisted provider that builds an InstallProgressUpdater for a given display helper. The updater
 * is constructed inside this provider's injection scope so its lazy bindings resolve against it,
 * and the finally block always exits the scope, even when construction throws.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

public class InstallProgressUpdaterProvider
        extends AbstractAssistedProvider<InstallProgressUpdater> {

    public InstallProgressUpdaterProvider(InjectionContext injectionContext) {
        super(injectionContext);
    }

    public InstallProgressUpdater get(InstallProgressDisplayHelper helper) {
        try {
            InjectorRegistry.enterScope(this);
            return new InstallProgressUpdater(this, helper);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
