/*
 * Declares the three gatekeeper flags that BleachEventFilter reads, as a list of name/value pairs
 * handed out through the FlagSupplier contract; get returns the same list as getFlags.
 */
package com.facebook.oxygen.appmanager.bleach;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class BleachFlags implements FlagSupplier {
  private static final String KILL_SWITCH_FLAG_NAME = "appmanager_bleach_killswitch";
  private static final String REPORT_FLAG_NAME = "appmanager_bleach_report";
  private static final String ENFORCING_FLAG_NAME = "appmanager_bleach_enforcing";

  public static final BleachFlags create(final InjectionContext injector, final Object ignored) {
    return new BleachFlags();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // Values given here are kill switch false, report true and enforcing false; under these values
    // BleachEventFilter logs an unknown event name as a warning and still lets it through.
    return ImmutableList.of(
        new FlagConfig(KILL_SWITCH_FLAG_NAME, false),
        new FlagConfig(REPORT_FLAG_NAME, true),
        new FlagConfig(ENFORCING_FLAG_NAME, false));
  }
}
