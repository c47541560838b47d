/*
 * Triggers the periodic-work scheduler's runAll in two cases: when run as a low-priority
 * initializer, and when a gatekeeper change includes the periodic-work gatekeeper. The scheduler
 * is fetched from its provider on each call, so the implementation selected by the module binding
 * is resolved when it is used rather than at construction.
 */
package com.facebook.preloads.platform.common.periodicwork;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

public class PeriodicWorkManager implements LowPriorityInitializer, GatekeeperStore {
    private InjectionContext scope;
    private final Provider<PeriodicWorkScheduler> queuesProvider;

    public static final PeriodicWorkManager create(InjectionContext injectorLike, Object obj) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new PeriodicWorkManager(injectorLike);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PeriodicWorkManager(InjectionContext injectorLike) {
        this.queuesProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_SCHEDULER_ID, this.scope);
        this.scope = new InjectionContext(0, injectorLike);
    }

    @Override
    public void run() {
        DebugLogger.debug("PeriodicWorkManager", "onLowPriorityInit()");
        this.queuesProvider.get().runAll();
    }

    @Override
    public void onGatekeepersChanged(Set<String> gatekeepers) {
        // Changes to any other gatekeeper are ignored, so unrelated flag flips don't cause another
        // runAll.
        if (gatekeepers.contains("oxygen_preloads_enable_periodicwork")) {
            DebugLogger.debug("PeriodicWorkManager", "onGatekeeperChanged()");
            this.queuesProvider.get().runAll();
        }
    }
}
