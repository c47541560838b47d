package com.facebook.oxygen.common.executors.serial;

import java.util.concurrent.ExecutorService;

/**
 * Serial executor.
 */
public interface SerialExecutorService extends ExecutorService {}
