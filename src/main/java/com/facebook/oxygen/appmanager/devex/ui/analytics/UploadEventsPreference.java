/*
 * Clicking this non-persistent preference gets a settings object from the analytics logger and
 * calls requestUpload with 1 and then with 2.
 */
package com.facebook.oxygen.appmanager.devex.ui.analytics;

import android.content.Context;
import android.preference.Preference;

import com.facebook.analytics2.logger.LoggerSettings;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;

/**
 * Requests immediate upload of saved events.
 */
public class UploadEventsPreference extends Preference {
  private Provider<AnalyticsLogger> analyticsClient;

  public UploadEventsPreference(Context context) {
    super(context);

    analyticsClient = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, context);

    setTitle("Upload Events");
    setSummary("Request an immediate upload of normal and high priority " +
               "events.");
    // Clicking writes nothing to shared preferences.
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();

    // A settings object is created on each click; the two requests below are issued in order, 1
    // first and then 2.
    LoggerSettings settings = analyticsClient.get().createSettings();
    settings.requestUpload(1);
    settings.requestUpload(2);
  }
}
