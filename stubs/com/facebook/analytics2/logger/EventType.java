// Stand-in for the maker's analytics library (analytics2): an event's module and name.
package com.facebook.analytics2.logger;

/** Names an analytics event: the module that logs it and the event name. */
public final class EventType {

  final String module;
  final String name;
  final boolean highPriority;

  private EventType(String module, String name, boolean highPriority) {
    this.module = module;
    this.name = name;
    this.highPriority = highPriority;
  }

  public static EventType create(String module, String name) {
    return new EventType(module, name, false);
  }

  /** An event that goes out with the high-priority batch when {@code highPriority} is set. */
  public static EventType create(String module, String name, boolean highPriority) {
    return new EventType(module, name, highPriority);
  }

  @Override
  public String toString() {
    return module + ":" + name;
  }
}
