/*
 * Declares the typed builder chain for appmanager_revert_to_restricted_mode. eventType comes
 * first, then three step interfaces require the no-managed-apps time, the current managed apps and
 * the soft-restricted time in that order, and RevertRestrictedModeBuilder then offers the optional
 * fields. Its Factory differs from the one-argument factories by taking a sampling config of the
 * logger's own config type.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.EventBuilder;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Structured logger class for event: appmanager_revert_to_restricted_mode */
public interface RevertToRestrictedModeEvents extends StructuredEvent {
  NoManagedAppsStep eventType(String value);

  /** Factory for {@link RevertToRestrictedModeEvents} */
  class Factory {
    public static <ConfigType> RevertToRestrictedModeEvents create(
        StructuredLogger<ConfigType> revertToRestrictedModeEventLogger, ConfigType samplingConfig) {
      // Forwards both arguments to RevertToRestrictedModeEventImpl.create, which passes the config
      // to the logger's two-argument createEvent.
      return RevertToRestrictedModeEventImpl.create(
          revertToRestrictedModeEventLogger, samplingConfig);
    }
  }
  /** Builder interface for {@link RevertToRestrictedModeEvents} */
  public interface RevertRestrictedModeBuilder extends EventBuilder<RevertToRestrictedModeEvents> {
    RevertRestrictedModeBuilder appManagerVersionCode(Long value);

    RevertRestrictedModeBuilder appManagerVersionName(String value);

    RevertRestrictedModeBuilder inVersionCode(Long value);

    RevertRestrictedModeBuilder inVersionName(String value);

    RevertRestrictedModeBuilder appManagerRemoved(Boolean value);

    RevertRestrictedModeBuilder deviceModelName(String value);

    RevertRestrictedModeBuilder deviceBrand(String value);

    RevertRestrictedModeBuilder deviceManufacturer(String value);

    /**
     * Of the appmanager builders here, only this one has appManagerSoftRestricted.
     */
    RevertRestrictedModeBuilder appManagerSoftRestricted(Boolean value);

    RevertRestrictedModeBuilder extras(Map<String, String> value);
  }

  public interface NoManagedAppsStep {
    CurrentManagedAppsStep timeSinceNoManagedAppsDetected(Long value);
  }

  public interface CurrentManagedAppsStep {
    SoftRestrictedDetectedStep currentManagedApps(String value);
  }

  /**
   * This is the last step interface; its method returns the builder and ends the required
   * sequence.
   */
  public interface SoftRestrictedDetectedStep {
    RevertRestrictedModeBuilder timeSinceSoftRestrictedModeDetected(Long value);
  }
}
