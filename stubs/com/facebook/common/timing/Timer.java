// Stand-in for the maker's common timing library: a stopwatch.
package com.facebook.common.timing;

/** A stopwatch. */
public class Timer {
}
