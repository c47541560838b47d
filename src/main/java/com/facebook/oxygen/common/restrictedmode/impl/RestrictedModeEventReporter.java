package com.facebook.oxygen.common.restrictedmode.impl;

import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;

/**
 * Reporter for restricted mode change attempts.
 */
public interface RestrictedModeEventReporter {
  /**
   * Logs restricted mode change attempt.
   *
   * @param component The component attempting to change restricted mode.
   * @param reason The reason for change.
   * @param changeType The attempted change.
   */
  void logEvent(String component, String reason, RestrictedModeChangeType changeType);
}
