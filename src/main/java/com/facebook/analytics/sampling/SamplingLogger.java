package com.facebook.analytics.sampling;

import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.EventChannel;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.Analytics2Logger;
import com.facebook.analytics2.logger.EventLogType;
import com.facebook.infer.annotation.Assertions;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.sampling.key.SampleKey;

/**
 * Creates structured logger events on top of an {@link Analytics2Logger}.
 *
 * Events that are not sampled get a shared {@link SampledOutEvent}. A sampled event whose
 * sample key is sampled out is logged through the fallback logger instead.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SamplingLogger implements StructuredLogger<SamplingConfig> {

  /**
   * Only read when a sample key is sampled out; the constructor does not take it, so it must be
   * set before that path runs.
   */
  private Analytics2Logger fallbackLogger;
  private final Analytics2Logger logger;
  /**
   * Shared by every instance; its overrides never touch the wrapped logger, so one object can
   * stand for all dropped events.
   */
  private static final SampledOutEvent DROPPED_EVENT = new SampledOutEvent();

  public SamplingLogger(
      final Analytics2Logger logger
  ) {
    this.logger = logger;
  }

  @Override
  public Event createEvent(String annotationClass) {
    // No config means sampled=false and normal priority are passed to the factory.
    return createEvent(annotationClass, SamplingConfig.NOT_SAMPLED);
  }

  @Override
  public Event createEvent(String annotationClass, SamplingConfig samplingConfig) {
    // Only HIGH_PRI gives a high-priority logger; every other channel is created at normal
    // priority.
    boolean isHighPriority = samplingConfig.channel == EventChannel.HIGH_PRI;
    EventBuilder logger = this.logger.create(annotationClass, samplingConfig.sampled,
        EventLogType.CLIENT_EVENT, isHighPriority);

    logger.setSampleKey(samplingConfig.getSampleKey());

    if (logger.isSampled()) {
      // The primary logger is discarded and the event goes through a fallback logger with the same
      // event name and priority.
      if (isSampledOut(samplingConfig.getSampleKey())) {
        final EventBuilder
            fallbackLogger =
            Assertions.assertNotNull(this.fallbackLogger).create(annotationClass,
                isHighPriority);
        logger.discard();
        return new SampledEvent<>(fallbackLogger);
      }

      return new SampledEvent<>(logger);
    } else {
      // Callers must check isSampled() before putting fields on this shared event.
      return DROPPED_EVENT;
    }
  }

  // No sample key is sampled out yet.
  private boolean isSampledOut(SampleKey sampleKey) {
    return false;
  }
}
