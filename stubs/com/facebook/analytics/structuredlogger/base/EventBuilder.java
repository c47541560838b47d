// Stand-in for the maker's structured logging library: builds typed events.
package com.facebook.analytics.structuredlogger.base;

/** The last step of a typed event: all required fields are set and it can be logged. */
public interface EventBuilder<T> {

  void log();
}
