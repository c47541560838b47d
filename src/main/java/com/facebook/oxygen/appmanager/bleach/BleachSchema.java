package com.facebook.oxygen.appmanager.bleach;

import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.Immutable;

/**
 * A schema for {@link BleachEventFilter Bleach}. A very simple list of known event names is
 * provided.
 */
@Immutable
public final class BleachSchema {
  /**
   * Fixed at construction, so lookups need no locking and the schema can be shared between
   * threads.
   */
  private final ImmutableSet<String> events;

  /**
   * events must be non-null, or containsEvent throws.
   */
  public BleachSchema(final ImmutableSet<String> events) {
    this.events = events;
  }

  /**
   * Returns whether {@code eventName} is found in the list provided to the class's constructor.
   *
   * @param eventName the name of the event
   * @return true if the event is known, false otherwise
   */
  public boolean containsEvent(final String eventName) {
    return events.contains(eventName);
  }
}
