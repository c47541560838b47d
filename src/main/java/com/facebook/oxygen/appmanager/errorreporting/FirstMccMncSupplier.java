/*
 * Crash report supplier for the first SIM's operator, read through the owning
 * CrashReportCustomFields' SimTracker. Returns the literal "null" when no first SIM is recorded,
 * and ignores the throwable.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.acra.CustomReportDataSupplier;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.google.common.base.Optional;

class FirstMccMncSupplier implements CustomReportDataSupplier {

  final CrashReportCustomFields self;

  FirstMccMncSupplier(CrashReportCustomFields self) {
    this.self = self;
  }

  @Override
  public String getCustomData(Throwable throwable) {
    Optional<SimInfo> simInfo = self.configurationStore.get().getFirstSim();
    if (simInfo.isPresent()) {
      return simInfo.get().operator;
    } else {
      return "null";
    }
  }
}
