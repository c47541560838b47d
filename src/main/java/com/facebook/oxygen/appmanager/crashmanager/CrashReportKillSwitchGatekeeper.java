/*
 * Declares one feature flag, appmanager_crash_report_added_data_killswitch, with a default of
 * false. CrashReportManagerActivity.reportCrash checks it, and when it is enabled the event is
 * logged at once, without fetching session data in the background.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/** Represents the killswitch gatekeeper that determines whether we should add custom data during crash report. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CrashReportKillSwitchGatekeeper implements FlagSupplier {

  @Override
  public Object get() {
    // Returns the same flag list as getFlags.
    return getFlags();
  }

  public static final CrashReportKillSwitchGatekeeper create(
      InjectionContext injectionContext,
      Object obj) {
    return new CrashReportKillSwitchGatekeeper();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_crash_report_added_data_killswitch", false));
  }

}
