/*
 * Declares the typed builder chain for appmanager_auto_revert_event. eventType comes first, then
 * revertableType, count and countType through three step interfaces, and finally
 * AutoRevertEventBuilder for the optional fields, including the two snapshot maps. Factory.create
 * is the public way in, since the implementation class is package-private.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.EventBuilder;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Structured logger class for event: appmanager_auto_revert_event */
public interface AutoRevertEvents extends StructuredEvent {
  RevertableTypeStep eventType(String value);

  /** Factory for {@link AutoRevertEvents} */
  class Factory {
    public static AutoRevertEvents create(StructuredLogger autoRevertEventLogger) {
      // Delegates to AutoRevertEventImpl.create with the given logger; no sampling config is
      // passed on this path.
      return AutoRevertEventImpl.create(autoRevertEventLogger);
    }
  }
  /** Builder interface for {@link AutoRevertEvents} */
  public interface AutoRevertEventBuilder extends EventBuilder<AutoRevertEvents> {
    AutoRevertEventBuilder appManagerVersionCode(Long value);

    AutoRevertEventBuilder appManagerVersionName(String value);

    AutoRevertEventBuilder inVersionCode(Long value);

    AutoRevertEventBuilder inVersionName(String value);

    AutoRevertEventBuilder appManagerRemoved(Boolean value);

    AutoRevertEventBuilder deviceModelName(String value);

    AutoRevertEventBuilder deviceBrand(String value);

    AutoRevertEventBuilder deviceManufacturer(String value);

    AutoRevertEventBuilder previousSnapshot(Map<String, String> value);

    AutoRevertEventBuilder newSnapshot(Map<String, String> value);

    AutoRevertEventBuilder extras(Map<String, String> value);
  }

  public interface RevertableTypeStep {
    CountStep revertableType(String value);
  }

  public interface CountStep {
    /**
     * count takes a boxed Long rather than a primitive, so passing null compiles here.
     */
    CountTypeStep count(Long value);
  }

  public interface CountTypeStep {
    AutoRevertEventBuilder countType(String value);
  }
}
