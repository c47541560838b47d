/*
 * Fans out lists of setting changes to the listeners in an injected set, and runs the delivery on
 * a scheduled executor instead of the caller's thread. getInstance builds one process-wide
 * instance under a class lock using the application injector. dispatch posts a task, and that
 * task's notifyListeners loop calls each listener in turn. A listener that throws is logged
 * through the error logger, and the remaining listeners are still notified.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.a;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class SettingsListenerDispatcher extends ListenerRegistry<SettingsListener> {
    /**
     * Lazily created singleton; volatile so the unsynchronized null check in getInstance sees a
     * fully published instance.
     */
    private static volatile SettingsListenerDispatcher sInstance = null;

    private final Provider<ScheduledExecutorService> executor;

    private final Provider<ErrorLogger> errorReporter;

    private InjectionContext scope;

    public static final SettingsListenerDispatcher getInstance(InjectionContext injectionContext2, Object obj) {
        if (sInstance == null) {
            synchronized (SettingsListenerDispatcher.class) {
                // If obtain yields null, nothing is built here and the method returns whatever
                // sInstance currently holds; otherwise the pooled context is released in finally
                // even when construction throws.
                PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(sInstance, injectionContext2);
                if (pooledInjectionContext != null) {
                    try {
                        InjectionContext applicationInjector = injectionContext2.getApplicationInjector();
                        try {
                            // The scope is entered around construction and exited in finally, so a
                            // constructor that throws still leaves the injector scope balanced.
                            InjectorRegistry.enterScope(applicationInjector);
                            sInstance = new SettingsListenerDispatcher(
                                    applicationInjector,
                                    SettingsModule.getSettingsProvider(applicationInjector));
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    public SettingsListenerDispatcher(
            InjectionContext parentContext,
            Provider<Set<SettingsListener>> settingsListenerSet) {
        super(settingsListenerSet);
        // The providers are created before scope is assigned, so they receive a null context.
        this.executor = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.SCHEDULED_EXECUTOR_SERVICE, scope);
        this.errorReporter = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.ERROR_LOGGER, scope);
        this.scope = new InjectionContext(0, parentContext);
    }

    /**
     * Returns right away; the same list object is handed to the background task, so changes made
     * to it after this call may be seen by listeners.
     */
    public void dispatch(final List<SettingsPair> changes) {
        executor.get().execute(new Runnable() {
            @Override
            public void run() {
                notifyListeners(changes);
            }
        });
    }

    private void notifyListeners(List<SettingsPair> changes) {
        for (SettingsListener listener : getListeners()) {
            // Catching Throwable per listener isolates failures: the failing listener's class name
            // is logged with the error and the loop moves on to the next listener.
            try {
                listener.onSettingsChanged(changes);
            } catch (Throwable e) {
                errorReporter
                        .get()
                        .logError(
                                "FirstPartySettingsListenerDispatcher",
                                listener.getClass().getName(),
                                e);
            }
        }
    }
}
