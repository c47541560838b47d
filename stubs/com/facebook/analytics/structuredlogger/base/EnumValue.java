// Stand-in for the maker's structured logging library: an enum field value.
package com.facebook.analytics.structuredlogger.base;

/** An enum constant that is logged as its string or number value. */
public interface EnumValue {

  Object getValue();
}
