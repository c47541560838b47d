package com.facebook.analytics.sampling;

import com.facebook.analytics.structuredlogger.base.EventChannel;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.sampling.key.SampleKey;

/**
 * The class to hold information for an event sampling.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SamplingConfig {
  /**
   * The event is not sampled.
   */
  public static final SamplingConfig NOT_SAMPLED = new SamplingConfig();

  /**
   * The event is sampled and logged in the normal priority.
   */
  public static final SamplingConfig
      SAMPLED_NORMAL_PRI
      = new SamplingConfig(true, EventChannel.NORMAL_PRI);
  /**
   * The event is sampled and logged in the high priority.
   */
  public static final SamplingConfig SAMPLED_HIGH_PRI = new SamplingConfig(true, EventChannel.HIGH_PRI);

  /**
   * Passed to the factory as the sampled flag; whether an event is returned depends on the created
   * logger's isSampled().
   */
  public final boolean sampled;
  /**
   * Only HIGH_PRI makes SamplingLogger create a high-priority logger.
   */
  public final EventChannel channel;
  private SampleKey sampleKey;

  /**
   * NOT_SAMPLED uses normal priority.
   */
  private SamplingConfig() {
    this.sampled = false;
    this.channel = EventChannel.NORMAL_PRI;
  }

  private SamplingConfig(boolean sampled, EventChannel channel) {
    this.sampled = sampled;
    this.channel = channel;
  }

  public SampleKey getSampleKey() {
    return sampleKey;
  }
}
