package com.facebook.oxygen.common.executors.serial;

import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Serial executor service.
 */
public interface SerialListeningExecutorService
    extends SerialExecutorService, ListeningExecutorService {}
