// Stand-in for the maker's common time library: a clock.
package com.facebook.common.time;

/** A source of the current time in milliseconds. */
public interface Clock {

  long now();
}
