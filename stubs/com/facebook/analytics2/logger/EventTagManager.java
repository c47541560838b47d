// Stand-in for the maker's analytics library (analytics2): tags added to events when logged.
package com.facebook.analytics2.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/** Process-wide tags that are copied into each event when it is logged. */
public class EventTagManager {

  private static final Map<String, String> sTags = new LinkedHashMap<>();

  public static void applyTags(EventBuilder event) {
    synchronized (sTags) {
      for (Map.Entry<String, String> tag : sTags.entrySet()) {
        event.addParam(tag.getKey(), tag.getValue());
      }
    }
  }
}
