/*
 * Process-wide singleton that extends ListenerRegistry over a listener set supplied by the
 * injection module. It holds lazy providers for a background executor, a network checker, an error
 * logger and the context. getInstance builds it under a class lock against the application
 * injector. It enters that scope only while constructing and releases the pooled context
 * afterwards.
 */
package com.facebook.oxygen.appmanager.ui.localeselector;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.network.NetworkChecker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Set;

public class LocaleSelectorManager extends
        ListenerRegistry<Object> {

    /**
     * volatile so that the unlocked null check in getInstance sees a fully published instance.
     */
    private static volatile LocaleSelectorManager instance;

    private InjectionContext scope;
    private final Provider<ListeningExecutorService> executorProvider;
    private final Provider<NetworkChecker> configProvider;
    private final Provider<ErrorLogger> errorReporterProvider;
    private final Provider<Context> contextProvider;

    public static final LocaleSelectorManager getInstance(final InjectionContext scope, final Object ignored) {
        // The unlocked check lets every call after construction return the cached instance without
        // taking the lock.
        if (instance == null) {
            synchronized (LocaleSelectorManager.class) {
                // When obtain returns null, nothing is built and the method returns whatever
                // instance currently holds.
                PooledInjectionContext unscoped = PooledInjectionContext.obtain(LocaleSelectorManager.instance, scope);
                if (unscoped != null) {
                    try {
                        // The singleton is built against the application injector rather than the
                        // caller's scope.
                        final InjectionContext scope2 = scope.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(scope2);
                            instance = new LocaleSelectorManager(
                                scope2,
                                LocaleSelectorScopes.provideLocaleSelector(scope2));
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        // The release sits in a finally block so the pooled context is returned
                        // even if construction throws.
                        unscoped.release();
                    }
                }
            }
        }
        return instance;
    }

    public LocaleSelectorManager(final InjectionContext scope, final Provider<Set<Object>> listeners) {
        // The listener-set provider goes straight to ListenerRegistry, which owns the registered
        // listeners.
        super(listeners);
        this.executorProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this.scope);
        this.configProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_CHECKER_ID, this.scope);
        this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.scope = new InjectionContext(0, scope);
    }
}
