/*
 * Declares a typed builder chain whose order is eventType, firstStringField, textField, and then
 * DelegatedEventBuilder with four optional Long fields and one String field. Unlike the
 * one-argument factories beside it, Factory.create is generic over the logger's config type and
 * forwards a sampling config along with the logger.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.EventBuilder;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

/** Structured logger event created through {@link DelegatedAppManagerEventImpl}. */
public interface DelegatedAppManagerEvents extends StructuredEvent {
  FirstStringStep eventType(String value);

  /** Factory for {@link DelegatedAppManagerEvents} */
  class Factory {
    public static <ConfigType> DelegatedAppManagerEvents create(
        StructuredLogger<ConfigType> delegatedAppManagerEventLogger, ConfigType samplingConfig) {
      // The ConfigType parameter ties samplingConfig to the logger's type, so a config of another
      // type fails to compile.
      return DelegatedAppManagerEventImpl.create(
          delegatedAppManagerEventLogger, samplingConfig);
    }
  }
  /** Builder interface for {@link DelegatedAppManagerEvents} */
  public interface DelegatedEventBuilder extends EventBuilder<DelegatedAppManagerEvents> {
    DelegatedEventBuilder longFieldOne(Long value);

    DelegatedEventBuilder longFieldTwo(Long value);

    DelegatedEventBuilder longFieldThree(Long value);

    DelegatedEventBuilder longFieldFour(Long value);

    DelegatedEventBuilder stringField(String value);
  }

  public interface FirstStringStep {
    TextFieldStep firstStringField(String value);
  }

  public interface TextFieldStep {
    DelegatedEventBuilder textField(String value);
  }
}
