/*
 * Routes WorkManager's worker-creation requests to registered WorkerFactoryProvider instances,
 * chosen by worker class name. The first createWorker call builds a name-to-provider map from the
 * injected provider set and reuses it afterwards. An unregistered name gets a NoOpWorker and a
 * logged warning, except WorkManager's own classes, which get null. An exception from a provider
 * is logged and also yields a NoOpWorker.
 */
package com.facebook.oxygen.common.androidx.workmanager.initializer;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.androidx.workmanager.WorkerFactoryProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/** This calls the appropriate worker factory based on worker class name. */
public class DelegatingWorkerFactory extends WorkerFactory {
    /**
     * Class-name prefixes for which createWorker returns null instead of a placeholder worker.
     */
    private static final Set<String> ignoredPrefixes = ImmutableSet.of("androidx.work");
    /**
     * Null until loadWorkers first runs, and unchanged after that.
     */
    private ImmutableMap<String, WorkerFactoryProvider> workersByName = null;
    private final Provider<ErrorLogger> errorReporter;
    private final Set<WorkerFactoryProvider> workerProviders;
    private InjectionContext scope;

    public static final DelegatingWorkerFactory getInstance(
            final InjectionContext inj, Object caller) {
        try {
            InjectorRegistry.enterScope(inj);

            return new DelegatingWorkerFactory(inj);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DelegatingWorkerFactory(final InjectionContext inj) {
        this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
        this.workerProviders =
                (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.WORKER_FACTORY_PROVIDERS, this.scope);
        {
            InjectionContext _mut = new InjectionContext(0, inj);
            this.scope = _mut;
        }
    }

    @SuppressLint("CatchGeneralException")
    @Override
    public ListenableWorker createWorker(
            Context context, String workerClassName, WorkerParameters params) {
        ListenableWorker worker = null;
        // Runs outside the try, so an exception while building the map reaches the caller instead
        // of becoming a NoOpWorker. One example is ImmutableMap rejecting two providers that claim
        // the same class name.
        loadWorkers();
        try {
            WorkerFactoryProvider workerFactoryProvider =
                    workersByName.get(workerClassName);
            if (workerFactoryProvider == null) {
                // Classes from WorkManager itself are left to its default factory.
                if (isIgnoredPackage(workerClassName)) {
                    return null;
                }

                errorReporter.get().logWarning(
                        "WORKER_FACTORY_CLASS_NOT_FOUND", "Unregistered worker class: " + workerClassName);
                // NoOpWorker reports success, so work for an unregistered class completes without
                // doing anything.
                worker = new NoOpWorker(context, params);
            } else {
                worker = workerFactoryProvider.createWorker(workerClassName, context, params);
            }
        } catch (Exception ex) {
            // Catches failures from the provider and from logging the warning, so a worker object
            // is still returned.
            errorReporter.get().logError("WORKER_FACTORY_CLASS_CREATION_FAILED", ex);
            worker = new NoOpWorker(context, params);
        }
        return worker;
    }

    private static boolean isIgnoredPackage(String workerClassName) {
        for (String ignoredPrefix : ignoredPrefixes) {
            // Plain prefix match: a name such as androidx.work.impl.SomeWorker matches, while
            // my.app.SyncWorker does not.
            if (workerClassName.startsWith(ignoredPrefix))
                return true;
        }
        return false;
    }

    /**
     * Flattens every provider's class names into one map. For example, provider A with names X and
     * Y and provider B with name Z give X→A, Y→A and Z→B.
     */
    private void loadWorkers() {
        if (workersByName != null) {
            return;
        }

        ImmutableMap.Builder<String, WorkerFactoryProvider> builder = ImmutableMap.builder();
        for (WorkerFactoryProvider workerFactoryProvider : workerProviders) {
            for (String className : workerFactoryProvider.getWorkerClassNames()) {
                builder.put(className, workerFactoryProvider);
            }
        }
        workersByName = builder.build();
    }
}
