// Stand-in for the maker's analytics library (analytics2): an event being built.
package com.facebook.analytics2.logger;

import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.sampling.key.SampleKey;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * One event: check {@link #isSampled()}, add parameters, then {@link #log()} it. An event that is
 * not sampled, or that was discarded, is never queued.
 */
public class EventBuilder {

  private final Analytics2Logger logger;
  @Nullable final String module;
  final String name;
  final boolean highPriority;
  private final boolean sampled;
  private final StatsBuilder params = new StatsBuilder();
  @Nullable private SampleKey sampleKey;
  private boolean done;

  EventBuilder(
      Analytics2Logger logger,
      @Nullable String module,
      String name,
      boolean sampled,
      boolean highPriority) {
    this.logger = logger;
    this.module = module;
    this.name = name;
    this.sampled = sampled;
    this.highPriority = highPriority;
  }

  public boolean isSampled() {
    return sampled;
  }

  /** The event's parameters, for nested maps and lists. */
  public StatsBuilder getParams() {
    return params;
  }

  public EventBuilder addParam(String key, @Nullable String value) {
    params.put(key, value);
    return this;
  }

  public EventBuilder addParam(String key, @Nullable Number value) {
    params.put(key, value);
    return this;
  }

  public EventBuilder addParam(String key, @Nullable Boolean value) {
    params.put(key, value);
    return this;
  }

  public EventBuilder addExtras(Map<String, String> extras) {
    for (Map.Entry<String, String> extra : extras.entrySet()) {
      params.put(extra.getKey(), extra.getValue());
    }
    return this;
  }

  public void setSampleKey(@Nullable SampleKey sampleKey) {
    this.sampleKey = sampleKey;
  }

  /** Drops the event; a later {@link #log()} does nothing. */
  public void discard() {
    done = true;
  }

  /** Queues the event for upload, once. */
  public void log() {
    if (!sampled || done) {
      return;
    }
    done = true;
    logger.enqueue(this);
  }
}
