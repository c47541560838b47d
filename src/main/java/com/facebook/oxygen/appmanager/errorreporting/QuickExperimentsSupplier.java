/*
 * Crash report supplier that ignores the throwable and returns the owner's quick-experiment JSON,
 * which is rebuilt on every call.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.acra.CustomReportDataSupplier;

class QuickExperimentsSupplier implements CustomReportDataSupplier {

  final CrashReportCustomFields crashReportCustomFields;

  QuickExperimentsSupplier(CrashReportCustomFields crashReportCustomFields) {
    this.crashReportCustomFields = crashReportCustomFields;
  }

  @Override
  public String getCustomData(Throwable throwable) {
    return crashReportCustomFields.getQuickExperimentsJson();
  }
}
