/*
 * A placeholder worker that finishes at once with a success result. DelegatingWorkerFactory
 * returns it when no registered provider can create the requested worker.
 */
package com.facebook.oxygen.common.androidx.workmanager.initializer;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Default worker class that does nothing.
 */
public class NoOpWorker extends Worker {
    public NoOpWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return ListenableWorker.Result.success();
    }
}
