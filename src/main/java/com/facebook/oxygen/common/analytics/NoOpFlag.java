/*
 * A Flag whose isSet() always returns false; AnalyticsModule binds it as the network flag.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.analytics2.logger.Flag;

class NoOpFlag implements Flag {

  @Override
  public boolean isSet() {
    return false;
  }
}
