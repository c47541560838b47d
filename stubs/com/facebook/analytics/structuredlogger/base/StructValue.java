// Stand-in for the maker's structured logging library: a struct field value.
package com.facebook.analytics.structuredlogger.base;

import java.util.Map;

/** A group of fields logged as a nested map. */
public interface StructValue {

  Map toMap();
}
