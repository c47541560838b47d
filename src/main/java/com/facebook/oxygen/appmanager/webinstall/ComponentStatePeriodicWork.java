/*
 * Periodic work task whose every run asks the injected web install manager to refresh all of its
 * state. Instances come from getInstance, which builds the object while the given injector's scope
 * is entered, so the lazy manager field is initialised inside that scope.
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

public class ComponentStatePeriodicWork implements PeriodicWorkTask {
    private final Lazy<WebInstallManager> componentState =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.WEB_INSTALL_MANAGER);
    private InjectionContext injectionContext;

    // Creates the instance inside the given injector's scope.
    public static final ComponentStatePeriodicWork getInstance(InjectionContext injector, Object scope) {
        try {
            // The finally block exits the scope even when construction throws, so a failed build
            // never leaves the injector scope entered.
            InjectorRegistry.enterScope(injector);
            return new ComponentStatePeriodicWork(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    ComponentStatePeriodicWork(InjectionContext injector) {
        injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void run() {
        componentState.get().refreshAll();
    }

    @Override
    public String getName() {
        return "ComponentStatePeriodicWork";
    }
}
