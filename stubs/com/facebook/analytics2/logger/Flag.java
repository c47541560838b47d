// Stand-in for the maker's analytics library (analytics2): a set/unset flag.
package com.facebook.analytics2.logger;

/** A flag the logger reads; when set, batches carry the connection type. */
public interface Flag {

  boolean isSet();
}
