/*
 * Assisted provider that builds a ProgressNotifier for one UpdateInfo inside this provider's
 * injection scope, exiting that scope in a finally block so the enter and exit calls stay paired
 * even if the constructor throws.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

public class ProgressNotifierProvider
        extends AbstractAssistedProvider<ProgressNotifier> {

    public ProgressNotifierProvider(InjectionContext injectionContext) {
        super(injectionContext);
    }

    public ProgressNotifier get(UpdateInfo updateInfo) {
        try {
            InjectorRegistry.enterScope(this);
            return new ProgressNotifier(this, updateInfo);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
