/*
 * Runs every injected boot listener in one queued job and isolates their failures from each other.
 * OnBootCompleteReceiver calls triggerBootComplete, which enqueues an empty intent on the job
 * worker. When the job runs, handleWork walks the listener set in its own iteration order and
 * calls onBootComplete on each listener. A Throwable from any listener is reported through the
 * error logger, and the loop then moves on to the next listener. create enters the injector scope
 * around construction and exits it in finally. The nested WorkerInfo subclass wraps this worker's
 * provider and returns the same worker id string.
 */
package com.facebook.oxygen.common.boot;

import com.facebook.inject.ContextProviders;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

import java.util.Set;

/**
 * Runs all registered {@link BootListener} jobs synchronously once the device boot completes. If
 * a job crashes, it is reported and does not hinder the other jobs from running.
 */
public class BootCompleteWorker extends JobWorker {
    /**
     * Resolved once in the constructor, so handleWork runs whatever set was bound at that moment.
     */
    private final Set<BootListener> listeners;
    /**
     * Held as a provider, so the error logger is only fetched with get() when some listener
     * throws.
     */
    private final Provider<ErrorLogger> errorReporterProvider;
    private InjectionContext injectionContext;

    /**
     * Looks up the same binding that OnBootCompleteReceiver resolves, because BootIds.bootWorkerId
     * equals BindingKeys.BOOT_COMPLETE_WORKER_ID.
     */
    public static final Provider<BootCompleteWorker> getBootCompleteWorkerProvider(
            final InjectionContext injector) {
        return InjectorRegistry.getProvider(BootModule.BootIds.bootWorkerId, injector, null);
    }

    /**
     * The second argument is not read. exitScope sits in finally, so the scope is popped even if
     * the constructor throws.
     */
    public static final BootCompleteWorker create(final InjectionContext injector, final Object ignored) {
        try {
            InjectorRegistry.enterScope(injector);
            return new BootCompleteWorker(injector, ContextProviders.getActivityContext(injector));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public BootCompleteWorker(
            final InjectionContext injectorLike,
            final Context context
    ) {
        super(context);

        listeners = (Set<BootListener>) InjectorRegistry.getInstance(BindingKeys.BOOT_LISTENERS_ID, injectionContext);
        errorReporterProvider = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionContext);
        injectionContext = new InjectionContext(0, injectorLike);
    }

    //==================================================
    // API
    //==================================================

    void triggerBootComplete() {
        // The intent carries no action or extras, and handleWork never reads it; it only serves as
        // the job request.
        enqueue(new Intent());
    }

    //==================================================
    // JobWorker IMPL
    //==================================================

    @Override
    protected void handleWork(final Intent intent) {
        DebugLogger.debug("BootCompleteWorker", "onExecuteWork()");

        // One-based position used only in log lines; for example, the third listener logs as #3
        // started, complete or crashed.
        int token = 1;
        for (BootListener listener : listeners) {
            final String listenerName = listener.getClass().getName();
            try {
                DebugLogger.verbose("BootCompleteWorker", "onBootComplete(): #%d/started %s", token, listenerName);
                listener.onBootComplete();
                DebugLogger.verbose("BootCompleteWorker", "onBootComplete(): #%d/complete %s", token, listenerName);
            } catch (Throwable t) {
                DebugLogger.verbose("BootCompleteWorker", "onBootComplete(): #%d/crashed %s", token, listenerName);
                errorReporterProvider
                        .get()
                        .logError("BootCompleteWorker_LISTENER_CRASHES", listenerName, t);
            }

            // Increment token for logging
            token += 1;
        }
    }

    //==================================================
    // INJECTION
    //==================================================

    @Override
    protected String getWorkerId() {
        // Must stay identical to the string returned by BootCompleteWorkerProvider.getWorkerId
        // below.
        return "preloads.appmanager.common.boot.BootCompleteWorker";
    }

    public static class BootCompleteWorkerProvider extends WorkerInfo {
        public static final BootCompleteWorkerProvider getProvider(
                final InjectionContext injector, final Object obj) {
            // Builds the worker info around the provider from getBootCompleteWorkerProvider; the
            // object argument is not read.
            return new BootCompleteWorkerProvider(getBootCompleteWorkerProvider(injector));
        }

        public BootCompleteWorkerProvider(Provider<BootCompleteWorker> provider) {
            super(provider);
        }

        @Override
        public String getWorkerId() {
            return "preloads.appmanager.common.boot.BootCompleteWorker";
        }
    }
}
