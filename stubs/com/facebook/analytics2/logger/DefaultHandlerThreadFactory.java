// Stand-in for the maker's analytics library (analytics2): makes the logger's worker threads.
package com.facebook.analytics2.logger;

import android.content.Context;
import android.os.HandlerThread;

/** Creates the background threads the logger uploads on. */
public class DefaultHandlerThreadFactory {

  protected final Context context;

  public DefaultHandlerThreadFactory(Context context) {
    this.context = context;
  }

  public HandlerThread createHandlerThread(String threadName, int priority) {
    return new HandlerThread(threadName, priority);
  }
}
