/*
 * Holds one process-wide instance that keeps lazy providers for the WorkManager experiment config
 * and the error logger. getInstance creates it at most once under a class lock, inside the
 * application injector's scope, and later calls return the same object.
 */
package com.facebook.oxygen.common.androidx.workmanager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.androidx.workmanager.config.WorkManagerExperiment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

public class WorkManagerProvider {
    /**
     * Volatile so that the unlocked null check in getInstance sees an instance published by
     * another thread.
     */
    private static volatile WorkManagerProvider INSTANCE;

    public WorkManagerProvider(final InjectionContext inj) {
        this.config = InjectorRegistry.getLazy(BindingIds.BindingKeys.WORK_MANAGER_EXPERIMENT, this.scope);
        this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
        {
            // The constructor keeps a new context derived from inj as this object's scope.
            InjectionContext _mut = new InjectionContext(0, inj);
            this.scope = _mut;
        }
    }

    public static final WorkManagerProvider getInstance(final InjectionContext inj, Object caller) {
        if (INSTANCE == null) {
            synchronized (WorkManagerProvider.class) {
                // When obtain returns null, nothing is built and the method returns whatever
                // INSTANCE already holds.
                PooledInjectionContext ctxt = PooledInjectionContext.obtain(INSTANCE, inj);
                if (ctxt != null) {
                    try {
                        InjectionContext inj2 = inj.getApplicationInjector();
                        try {
                            // The instance is built with the application injector entered as the
                            // current scope; the finally blocks exit that scope and release the
                            // pooled context even if construction throws.
                            InjectorRegistry.enterScope(inj2);
                            INSTANCE = new WorkManagerProvider(inj2);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        ctxt.release();
                    }
                }
            }
        }

        return INSTANCE;
    }

    private final Provider<WorkManagerExperiment> config;
    private final Provider<ErrorLogger> errorReporter;

    private InjectionContext scope;
}
