package com.facebook.preloads.platform.common.periodicwork;

/**
 * A task run with the battery-bound periodic work. The name shows in logs and reports.
 */
public interface PeriodicWorkTask {
    String getName();

    void run();
}
