/*
 * Supplies the analytics event that CountersReporter fills with counter deltas.
 */
package com.facebook.preloads.platform.common.counters.reporting;

import com.facebook.analytics2.logger.EventBuilder;

/**
 * Provide analytics logger.
 */
public interface LoggerSupplier {
    EventBuilder getLogger();
}
