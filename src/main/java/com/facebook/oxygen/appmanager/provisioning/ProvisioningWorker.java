/*
 * Runs provisioning steps off a job queue. scheduleGkFetch or scheduleProvisioning enqueues an
 * intent whose action names the step, and handleWork later maps that action onto
 * ProvisioningManager.syncGatekeepers or fetchReleaseInfo. The manager is looked up through the
 * worker's own injection context. ProvisioningWorkerFactory supplies worker instances through a
 * registry provider and reports the same worker id string as the worker.
 */
package com.facebook.oxygen.appmanager.provisioning;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

public class ProvisioningWorker extends JobWorker
{
    private InjectionContext injectionContext;

    public static final ProvisioningWorker create(final InjectionContext injector, final Object unused) {
        return new ProvisioningWorker(injector, ContextProviders.getContextFromScope(injector));
    }

    public ProvisioningWorker(final InjectionContext injector, final Context context) {
        super(context);
        // Child context that the ProvisioningManager and ErrorLogger lookups in handleWork resolve
        // against.
        injectionContext = new InjectionContext(2, injector);
    }

    /**
     * Resolves the worker binding from the registry; ProvisioningWorkerFactory.create passes this
     * provider on to WorkerInfo.
     */
    public static final Provider getProvider(final InjectionContext injector) {
        return InjectorRegistry.getProvider(ProvisioningModule.ProvisioningIds.PROVISIONING_WORKER_ID, injector, null);
    }

    @Override
    protected String getWorkerId() {
        // Kept identical to ProvisioningWorkerFactory.getWorkerId, which returns the same literal.
        return "appmanager.provisioning.ProvisioningWorker";
    }

    void scheduleGkFetch() {
        // Only the action is set, since handleWork reads nothing else from the intent.
        enqueue(new Intent("com.facebook.oxygen.deviceowner.INITIAL_DISTRIBUTION_GK_FETCH"));
    }

    void scheduleProvisioning() {
        enqueue(new Intent("com.facebook.oxygen.appmanager.PROVISIONING"));
    }

    @Override
    protected void handleWork(final Intent intent) {
        DebugLogger.debug("ProvisioningWorker", "onExecuteWork()");

        // A switch on a String throws NullPointerException for a null action, so an intent without
        // an action fails here instead of reaching the default branch.
        switch (intent.getAction()) {
            case "com.facebook.oxygen.deviceowner.INITIAL_DISTRIBUTION_GK_FETCH":
                // fetch gatekeepers
                ((ProvisioningManager) ServiceLocator.getInstance(1, ProvisioningModule.ProvisioningIds.PROVISIONING_MANAGER_ID,
                        injectionContext)).syncGatekeepers();
                break;
            case "com.facebook.oxygen.appmanager.PROVISIONING":
                // fetch app release information and initiate install
                ((ProvisioningManager) ServiceLocator.getInstance(1, ProvisioningModule.ProvisioningIds.PROVISIONING_MANAGER_ID,
                        injectionContext)).fetchReleaseInfo();
                break;
            // Any other action is only logged as a warning, with the intent's text; no
            // provisioning step runs.
            default:
                ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext))
                        .logWarning("ProvisioningWorker_UNKNOWN_INTENT", intent.toString());
                break;
        }
    }

    /*
     * Worker info that supplies ProvisioningWorker instances.
     */
    public static class ProvisioningWorkerFactory extends WorkerInfo
    {
        /**
         * Static factory that ignores its second argument and wraps the registry provider from
         * ProvisioningWorker.getProvider.
         */
        public static final ProvisioningWorkerFactory create(final InjectionContext injector, final Object unused) {
            return new ProvisioningWorkerFactory(ProvisioningWorker.getProvider(injector));
        }

        public ProvisioningWorkerFactory(final Provider<ProvisioningWorker> workerProvider)
        {
            super(workerProvider);
        }

        @Override
        public String getWorkerId() {
            return "appmanager.provisioning.ProvisioningWorker";
        }
    }
}
