/*
 * Clicking this non-persistent preference builds a structured event with normal-priority sampling.
 * When sampled, the event carries the version names and codes from an InstalledAppVersions
 * snapshot. The only difference from the high-priority preference is the sampling config.
 */
package com.facebook.oxygen.appmanager.devex.ui.analytics;

import android.content.Context;
import android.preference.Preference;

import com.facebook.analytics.sampling.SamplingConfig;
import com.facebook.analytics.structuredlogger.appmanager.DelegatedAppManagerEvents;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;

/**
 * Preference that triggers the generation of a normal priority event.
 */
public class NormalPriorityEventPreference extends Preference {
  private final
  Provider<InstalledAppVersions> eventDataProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS);

  private Provider<StructuredLogger> structuredLogger;

  public NormalPriorityEventPreference(Context context) {
    super(context);

    // Resolved here because it needs the constructor's context, unlike the version provider above,
    // which resolves without one.
    structuredLogger = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, context);

    setTitle("Normal Priority Event");
    setSummary("Generate normal priority analytics event.");
    // Nothing is written to this preference's own storage when it is clicked.
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();

    // A new logger is built on every click.
    DelegatedAppManagerEvents logger =
        DelegatedAppManagerEvents.Factory.create(
            structuredLogger.get(), SamplingConfig.SAMPLED_NORMAL_PRI);

    // The snapshot is fetched only when the event is sampled, so an unsampled click costs no
    // version lookup.
    if (logger.isSampled()) {
      InstalledAppVersions.VersionSnapshot
          data = eventDataProvider.get().getVersions();

      // Each app's version name goes to a string field and its code to a long field; amVersionName
      // is used as the event type.
      logger.eventType(data.amVersionName)
          .firstStringField(data.inVersionName)
          .textField(data.trVersionName)
          .longFieldOne(data.amVersionCode)
          .longFieldTwo(data.inVersionCode)
          .longFieldThree(data.trVersionCode)
          .stringField(data.doVersionName)
          .longFieldFour(data.doVersionCode)
          .log();
    }
  }
}
