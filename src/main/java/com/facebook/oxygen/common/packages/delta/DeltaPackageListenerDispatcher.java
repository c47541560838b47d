/*
 * Sends one changed package name to every DeltaPackageListener in the injected listener set, which
 * ListenerRegistry holds. One shared instance is built lazily in create under a class lock, inside
 * the scoped injector, with the listener set taken from DeltaPackageModule.provider.
 * DeltaPackageTracker calls notifyPackageEvent for each package in an OS delta, and
 * DeltaPackageWorker calls it for a single queued package event. Listeners run one after another,
 * and a failure in one is reported without stopping the rest.
 */
package com.facebook.oxygen.common.packages.delta;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Manages the listeners for Android package installation/updates/removal events.
 */
public class DeltaPackageListenerDispatcher extends ListenerRegistry<DeltaPackageListener> {
    /**
     * Volatile, so a thread that sees a non-null value outside the lock also sees the fully built
     * object.
     */
    private static volatile DeltaPackageListenerDispatcher sInstance;
    private final Provider<ErrorLogger> mErrorReporter;
    private InjectionContext mInjectionContext;

    /**
     * Returns the shared instance. If the pooled context can't be obtained, nothing is built here
     * and the current sInstance, possibly null, is returned.
     */
    public static final DeltaPackageListenerDispatcher create(InjectionContext injector, Object unused) {
        if (sInstance == null) {
            synchronized (DeltaPackageListenerDispatcher.class) {
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(sInstance, injector);
                if (pooledContext != null) {
                    try {
                        InjectionContext scopeInjector = injector.getScopedInjector();
                        try {
                            InjectorRegistry.enterScope(scopeInjector);
                            sInstance = new DeltaPackageListenerDispatcher(
                                    scopeInjector, DeltaPackageModule.provider(scopeInjector));
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        // Released in finally, so the pooled context is returned even if
                        // construction throws.
                        pooledContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    public DeltaPackageListenerDispatcher(
            InjectionContext injector,
            Provider<Set<DeltaPackageListener>> listenersProvider) {
        super(listenersProvider);
        mErrorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext);
        mInjectionContext = new InjectionContext(0, injector);
    }

    @SuppressLint({"CatchGeneralException", "LogMethodNoExceptionInCatch"})
    protected void notifyPackageEvent(String packageName) {
        // getListeners comes from ListenerRegistry and is backed by the set provider passed to the
        // constructor.
        Set<DeltaPackageListener> listeners = getListeners();
        DebugLogger.debug(
                "DeltaPackageListenerDispatcher",
                "notifyPackageEvent(): package=%s, notifying %d listeners.",
                packageName, listeners.size());
        // This 1-based position is used only in the log lines; the third listener logs "#3/start".
        int listener = 1;
        for (DeltaPackageListener listenerClass : listeners) {
            String listenerClassName = listenerClass.getClass().getName();
            try {
                DebugLogger.verbose(
                        "DeltaPackageListenerDispatcher",
                        "notifyPackageEvent(): #%d/start    %s",
                        listener, listenerClassName);
                listenerClass.onPackageChanged(packageName);
                DebugLogger.verbose(
                        "DeltaPackageListenerDispatcher",
                        "notifyPackageEvent(): #%d/complete %s",
                        listener, listenerClassName);
            } catch (Throwable e) {
                // Catching Throwable keeps one failing listener from blocking the others. With
                // three listeners where #2 throws, #2 logs "crashed" and is reported under its
                // class name, then #3 still runs.
                DebugLogger.verbose(
                        "DeltaPackageListenerDispatcher",
                        "notifyPackageEvent(): #%d/crashed  %s",
                        listener, listenerClassName);
                mErrorReporter.get().logError(
                        "DeltaPackageListenerDispatcher",
                        listenerClass.getClass().getName(),
                        e);
            }
            // Incremented outside the try, so numbering still advances after a crash.
            ++listener;
        }
    }
}
