// Stand-in for the maker's common time library: the elapsed-realtime clock.
package com.facebook.common.time;

import android.os.SystemClock;

/** Milliseconds since boot, including deep sleep; not affected by wall-clock changes. */
public class RealtimeSinceBootClock implements Clock {

  @Override
  public long now() {
    return SystemClock.elapsedRealtime();
  }
}
