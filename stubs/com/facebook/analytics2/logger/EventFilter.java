// Stand-in for the maker's analytics library (analytics2): a filter on event names.
package com.facebook.analytics2.logger;

/** Drops events by name before they are queued. */
public interface EventFilter {

  /** @return true if the named event must not be logged */
  boolean shouldFilter(String eventName);
}
