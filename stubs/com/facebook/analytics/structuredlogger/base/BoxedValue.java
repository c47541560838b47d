// Stand-in for the maker's structured logging library: a wrapped field value.
package com.facebook.analytics.structuredlogger.base;

/** A field value wrapped in a typed holder; logged as the value it holds. */
public interface BoxedValue {

  Object getValue();
}
