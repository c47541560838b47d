/*
 * Handles delta package work through the queue inherited from JobWorker. requestDeltaCheck and
 * requestPackageEvent wrap their argument in an Intent and enqueue it, and handleWork later
 * dispatches on the Intent action. A "check_delta" intent runs
 * DeltaPackageTracker.checkDeltaPackageChanges on API 26 and later. A "package_event" intent
 * notifies DeltaPackageListenerDispatcher about one named package. Unknown actions, old OS
 * versions and empty package names are reported as warnings through ErrorLogger.
 */
package com.facebook.oxygen.common.packages.delta;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * A <i>Worker</i> that dispatches delta-based package changes events to registered listeners.
 */
public class DeltaPackageWorker extends JobWorker {
    private final Provider<DeltaPackageTracker> mTracker;
    private final Provider<DeltaPackageListenerDispatcher> mListenerDispatcher;
    private final Provider<ErrorLogger> mErrorReporter;
    private InjectionContext mInjectionContext;

    /**
     * Provider for the worker binding; DeltaPackageWorkerProvider.create uses it to build its
     * WorkerInfo.
     */
    public static final Provider provider(InjectionContext injector) {
        return InjectorRegistry.getProvider(DeltaPackageModule.DeltaPackageIds.workerId, injector, null);
    }

    /**
     * The Context for JobWorker is taken from the injector's scope while that scope is entered.
     */
    public static final DeltaPackageWorker create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DeltaPackageWorker(injector, ContextProviders.getContextFromScope(injector));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeltaPackageWorker(InjectionContext injector, Context context) {
        super(context);
        mTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageTracker, mInjectionContext);
        mListenerDispatcher =
                InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageListenerDispatcher, mInjectionContext);
        mErrorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext);
        mInjectionContext = new InjectionContext(0, injector);
    }

    /**
     * The reason is only logged when the check runs; it does not narrow what the tracker reads
     * from the OS.
     */
    void requestDeltaCheck(String sync_reason) {
        Intent intent = new Intent("check_delta");
        intent.putExtra("sync_reason", sync_reason);
        enqueue(intent);
    }

    /**
     * Used below API 26, where the name in this extra is the only change information the worker
     * receives.
     */
    void requestPackageEvent(String packageName) {
        Intent intent = new Intent("package_event");
        intent.putExtra("package_name", packageName);
        enqueue(intent);
    }

    @Override
    protected void handleWork(Intent intent) {
        String action = intent.getAction();
        // Each case string must match the action set by requestPackageEvent or requestDeltaCheck
        // above.
        switch (action) {
            case "package_event":
                handlePackageEvent(intent);
                break;
            case "check_delta":
                handleCheckDelta(intent);
                break;
            default:
                // Logged as "action(intent)" so the unexpected action and the full intent appear
                // together.
                mErrorReporter.get()
                        .logWarning(
                                "DeltaPackageWorker_UNKNOWN_ACTION",
                                (new StringBuilder())
                                        .append(action)
                                        .append("(")
                                        .append(intent)
                                        .append(")")
                                        .toString());
                break;
        }
    }

    private void handleCheckDelta(Intent intent) {
        DebugLogger.verbose(
                "DeltaPackageWorker",
                "onCheckDeltaAction(): reason=%s",
                intent.getStringExtra("sync_reason"));
        // Checked again at run time because the tracker calls the API 26 getChangedPackages. A
        // "check_delta" intent handled on an older OS only yields a warning carrying the SDK
        // number.
        if (Build.VERSION.SDK_INT >= 26) {
            mTracker.get().checkDeltaPackageChanges();
        } else {
            mErrorReporter.get()
                    .logWarning(
                            "DeltaPackageWorker_INCOMPATIBLE_OS_VERSION",
                            Integer.toString(Build.VERSION.SDK_INT));
        }
    }

    private void handlePackageEvent(Intent intent) {
        DebugLogger.verbose("DeltaPackageWorker", "onPackageEvent()");
        String packageName = intent.getStringExtra("package_name");
        // A name that StringUtils.isEmpty rejects is reported together with the intent and
        // dropped, so listeners never receive it.
        if (StringUtils.isEmpty((CharSequence) packageName)) {
            mErrorReporter.get()
                    .logWarning(
                            "DeltaPackageWorker_MISSING_PACKAGE_NAME", intent.toString());
            return;
        }
        mListenerDispatcher.get().notifyPackageEvent(packageName);
    }

    /**
     * Returns the same id string as DeltaPackageWorkerProvider.getWorkerId.
     */
    @Override
    protected String getWorkerId() {
        return "preloads.common.packages.delta.DeltaPackageWorker";
    }

    /**
     * WorkerInfo for this worker, built from the worker's injected provider and returning the same
     * id string as the worker.
     */
    public static class DeltaPackageWorkerProvider extends WorkerInfo {

        public static final DeltaPackageWorkerProvider create(InjectionContext injector, Object unused) {
            return new DeltaPackageWorkerProvider(DeltaPackageWorker.provider(injector));
        }

        public DeltaPackageWorkerProvider(Provider<DeltaPackageWorker> deltaPackageWorker) {
            super(deltaPackageWorker);
        }

        @Override
        public String getWorkerId() {
            return "preloads.common.packages.delta.DeltaPackageWorker";
        }
    }
}
