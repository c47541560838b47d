package com.facebook.oxygen.common.androidx.workmanager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.collect.ImmutableSet;

/**
 * Worker factory API used to register workers to Worker Manager.
 */
public interface WorkerFactoryProvider {
    /**
     * This returns a set of worker class names that the worker factory can create. The delegating
     * worker factory maintains a registry which maps worker class names to the worker factories
     * which know how to construct those workers.
     */
    ImmutableSet<String> getWorkerClassNames();

    /**
     * This method is called by the DelegatingWorkerFactory for a class name returned by
     * getWorkerClassNames().
     */
    ListenableWorker createWorker(String workerClassName, Context appContext, WorkerParameters params);
}
