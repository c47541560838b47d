package com.facebook.oxygen.appmanager.apphealth.metrics;

import java.util.Map;

/**
 * One source of app health stats. AppHealthReporter logs each source's metrics as a nested object
 * named by getName().
 */
public interface AppHealthMetrics {
  String getName();

  /** Every value must be non-null; the reporter logs each as a string. */
  Map<String, ?> getMetrics();
}
