/*
 * Crash report supplier that ignores the throwable and returns the owner's gatekeeper JSON, which
 * is rebuilt on every call.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.acra.CustomReportDataSupplier;

class GatekeepersSupplier implements CustomReportDataSupplier {

  final CrashReportCustomFields crashReportCustomFields;

  GatekeepersSupplier(CrashReportCustomFields crashReportCustomFields) {
    this.crashReportCustomFields = crashReportCustomFields;
  }

  @Override
  public String getCustomData(Throwable throwable) {
    return crashReportCustomFields.getPreloadSettingsJson();
  }
}
