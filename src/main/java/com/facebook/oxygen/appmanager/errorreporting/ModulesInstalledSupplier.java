/*
 * Builds a JSON array string of the split names from the owner's AppModuleUtil, in iteration
 * order, such as ["base","extra"]; no names gives "[]". CrashReportCustomFields registers it only
 * when the signature is verified.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.acra.CustomReportDataSupplier;

import org.json.JSONArray;

class ModulesInstalledSupplier implements CustomReportDataSupplier {

  final CrashReportCustomFields crashReportCustomFields;

  ModulesInstalledSupplier(CrashReportCustomFields crashReportCustomFields) {
    this.crashReportCustomFields = crashReportCustomFields;
  }

  @Override
  public String getCustomData(Throwable throwable) {
    JSONArray json = new JSONArray();
    for (String module : crashReportCustomFields.appModuleUtil.get().getSplitNames()) {
      json.put(module);
    }
    return json.toString();
  }
}
