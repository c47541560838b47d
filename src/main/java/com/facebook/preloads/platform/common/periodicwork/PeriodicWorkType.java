package com.facebook.preloads.platform.common.periodicwork;

/**
 * What a periodic task waits for: a charging device, or a usable network.
 */
public enum PeriodicWorkType {
    BATTERY,
    CONNECTIVITY
}
