/*
 * Declares the typed builder chain for the appmanager_app_info_ui_event event. eventType starts
 * it, three step interfaces force componentType, componentName and containerName in turn, and
 * AppInfoUiEventBuilder then exposes the optional fields. Factory.create returns the
 * package-private implementation, so callers see only these interfaces.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.EventBuilder;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Structured logger class for event: appmanager_app_info_ui_event */
public interface AppInfoUiEvents extends StructuredEvent {
  ComponentTypeStep eventType(String value);

  /** Factory for {@link AppInfoUiEvents} */
  class Factory {
    /**
     * Hands the logger to AppInfoUiEventImpl.create, which builds the event with the one-argument
     * createEvent.
     */
    public static AppInfoUiEvents create(StructuredLogger appInfoUiEventLogger) {
      return AppInfoUiEventImpl.create(appInfoUiEventLogger);
    }
  }
  /** Builder interface for {@link AppInfoUiEvents} */
  public interface AppInfoUiEventBuilder extends EventBuilder<AppInfoUiEvents> {
    AppInfoUiEventBuilder appManagerVersionCode(Long value);

    AppInfoUiEventBuilder appManagerVersionName(String value);

    AppInfoUiEventBuilder inVersionCode(Long value);

    AppInfoUiEventBuilder inVersionName(String value);

    AppInfoUiEventBuilder appManagerRemoved(Boolean value);

    AppInfoUiEventBuilder deviceModelName(String value);

    AppInfoUiEventBuilder deviceBrand(String value);

    AppInfoUiEventBuilder deviceManufacturer(String value);

    AppInfoUiEventBuilder extras(Map<String, String> value);
  }

  /**
   * Each step interface has one method, whose return type names the next step.
   */
  public interface ComponentTypeStep {
    ComponentNameStep componentType(String value);
  }

  public interface ComponentNameStep {
    ContainerNameStep componentName(String value);
  }

  public interface ContainerNameStep {
    AppInfoUiEventBuilder containerName(String value);
  }
}
