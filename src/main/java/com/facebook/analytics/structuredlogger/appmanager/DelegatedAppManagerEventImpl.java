/*
 * Fills one structured-log event named appmanager_delegated_event. create asks the given logger
 * for that event, passing a sampling config. Each setter hands its value to the inherited put
 * under a fixed field name and returns the same object. The declared return types lead callers
 * from eventType to firstStringField to textField, and after that the long and string fields may
 * be set in any order.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

/** Implementation of {@link DelegatedAppManagerEvents} */
final class DelegatedAppManagerEventImpl<T> extends BaseEvent
    implements DelegatedAppManagerEvents,
        DelegatedAppManagerEvents.FirstStringStep,
        DelegatedAppManagerEvents.TextFieldStep,
        DelegatedAppManagerEvents.DelegatedEventBuilder {

  private DelegatedAppManagerEventImpl(Event eventFromFactory) {
    super(eventFromFactory);
  }

  /**
   * The constructor is private, so this is the only way to get an instance. samplingConfig goes
   * straight to the logger's createEvent and is not kept here.
   */
  static <T> DelegatedAppManagerEventImpl create(
      final StructuredLogger<T> loggerFromFactory, T samplingConfig) {
    return new DelegatedAppManagerEventImpl<T>(
        loggerFromFactory.createEvent("appmanager_delegated_event", samplingConfig));
  }

  @Override
  public FirstStringStep eventType(String value) {
    put("event_type", value);
    return this;
  }

  @Override
  public TextFieldStep firstStringField(String value) {
    put("first_string_field", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder textField(String value) {
    put("text_field", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder longFieldOne(Long value) {
    put("long_field_one", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder longFieldTwo(Long value) {
    put("long_field_two", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder longFieldThree(Long value) {
    put("long_field_three", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder longFieldFour(Long value) {
    put("long_field_four", value);
    return this;
  }

  @Override
  public DelegatedEventBuilder stringField(String value) {
    put("string_field", value);
    return this;
  }
}
