// Stand-in for the maker's analytics library (analytics2): kinds of logged events.
package com.facebook.analytics2.logger;

/** What kind of record an event is logged as. */
public enum EventLogType {
  CLIENT_EVENT
}
