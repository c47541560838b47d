package com.facebook.oxygen.common.analytics;

import com.facebook.analytics2.logger.EventBuilder;

/**
 * Notified by the deprecated analytics client with the result of a log call.
 */
@Deprecated
public interface ResultListener {

  /**
   * Called with the logging result.
   *
   * @param logger the logger result.
   */
  void onResult(EventBuilder logger);

}
