// Stand-in for the maker's structured logging library: event priority channel.
package com.facebook.analytics.structuredlogger.base;

/** The batch an event is uploaded with. */
public enum EventChannel {
  NORMAL_PRI,
  HIGH_PRI
}
