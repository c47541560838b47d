// Stand-in for the maker's analytics library (analytics2): the wall clock.
package com.facebook.analytics2.logger;

import com.facebook.common.time.Clock;

/** Milliseconds since the epoch, from the system clock. */
public class DefaultClock implements Clock {

  @Override
  public long now() {
    return System.currentTimeMillis();
  }
}
