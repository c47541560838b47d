package com.facebook.preloads.platform.common.periodicwork;

/**
 * A task run with the connectivity-bound periodic work.
 */
public interface PeriodicWorkConnectivityTask extends PeriodicWorkTask {
}
