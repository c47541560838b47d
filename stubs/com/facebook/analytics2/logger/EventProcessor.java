// Stand-in for the maker's analytics library (analytics2): a step run on each logged event.
package com.facebook.analytics2.logger;

/** Sees each event as it is logged, before it is queued for upload. */
public interface EventProcessor {

  void process(EventBuilder event);
}
