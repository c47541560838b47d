package com.facebook.oxygen.common.jobqueue;

import com.facebook.inject.Provider;

/**
 * WorkerInfo is a data structure with information about a work.
 * <p>
 * Workers are supposed to extend this data structure and provide their own worker
 * ids and specify the corresponding workers to be executed.
 */
public abstract class WorkerInfo {

  /**
   * The id of the worker (string that uniquely identifies the worker).
   */
  public abstract String getWorkerId();

  private final Provider<? extends JobWorker> workerProvider;

  /**
   * Ids must be unique across registered infos. For a duplicate id, only the first in set
   * iteration order is ever dispatched.
   */
  public WorkerInfo(Provider<? extends JobWorker> workerProvider) {
    this.workerProvider = workerProvider;
  }

  /**
   * Return a provider for the worker that will be executed once the job is dispatched.
   */
  public final Provider<? extends JobWorker> getWorkerProvider() {
    return workerProvider;
  }

}
