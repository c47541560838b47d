// Stand-in for the maker's structured logging library: creates events.
package com.facebook.analytics.structuredlogger.base;

/** Creates raw events by name, optionally with a logger-specific config (e.g. sampling). */
public interface StructuredLogger<T> {

  Event createEvent(String eventName);

  Event createEvent(String eventName, T config);
}
