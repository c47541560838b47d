/*
 * Contract for a source whose freshness RevertableFreshnessReporter checks and logs.
 */
package com.facebook.oxygen.appmanager.autorevert;

public interface Revertable {
  AutoRevertAnalyticsLogger.AutoRevertEvents.RevertableType getType();
  boolean isReportEnabled();
  long getLastUpdateTime();
}
