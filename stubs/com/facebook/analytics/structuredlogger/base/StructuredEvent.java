// Stand-in for the maker's structured logging library: a typed event.
package com.facebook.analytics.structuredlogger.base;

/** A typed event; fill it only when it is sampled. */
public interface StructuredEvent {

  boolean isSampled();
}
