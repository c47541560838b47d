// Stand-in for the maker's structured logging library: base of typed events.
package com.facebook.analytics.structuredlogger.base;

import java.util.Map;

/** Base of generated typed events: forwards fields to the raw event it wraps. */
public abstract class BaseEvent {

  private final Event event;

  protected BaseEvent(Event event) {
    this.event = event;
  }

  public boolean isSampled() {
    return event.isSampled();
  }

  public void log() {
    event.log();
  }

  protected void put(String key, Long value) {
    event.put(key, value);
  }

  protected void put(String key, Boolean value) {
    event.put(key, value);
  }

  protected void put(String key, String value) {
    event.put(key, value);
  }

  protected void put(String key, Map value) {
    event.put(key, value);
  }
}
