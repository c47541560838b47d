// Stand-in for the maker's analytics library (analytics2): an ordered list of event processors.
package com.facebook.analytics2.logger;

import java.util.ArrayList;
import java.util.List;

/** Processors run in the order they were added. */
public class EventProcessorList {

  final List<EventProcessor> processors = new ArrayList<>();

  public void add(EventProcessor processor) {
    processors.add(processor);
  }

  void process(EventBuilder event) {
    for (EventProcessor processor : processors) {
      processor.process(event);
    }
  }
}
