/*
 * Debug preference, not stored, whose click sends a soft error report through the injected error
 * logger without crashing the app.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences2;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;

public class SoftErrorPreference extends Preference {
  private Provider<ErrorLogger> errorLogger;

  public SoftErrorPreference(final Context context) {
    super(context);
    // The logger is looked up against the preference's context and fetched only at click time via
    // get().
    errorLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
    setTitle("Soft error");
    setSummary("Generate soft error with 100% sampling.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    // setSoft(true) marks the report as soft, and the fixed category and message identify it as
    // coming from this preference.
    ErrorReport errorReport =
        ErrorReport.newBuilder(
                "PREFERENCE_SOFT_CRASH", "Preference induced soft error")
            .setSoft(true)
            .build();
    errorLogger.get().report(errorReport);
  }
}
