/*
 * Registers the two flags that gate freshness reporting: the global switch checked in
 * RevertableFreshnessReporter.run and the gatekeeper switch read by GatekeeperRevertable.
 */
package com.facebook.oxygen.appmanager.autorevert;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class RevertableFreshnessFlags implements FlagSupplier {

  public static final RevertableFreshnessFlags create(
      InjectionContext injectionContext2, Object obj) {
    return new RevertableFreshnessFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
      new FlagConfig("appmanager_revertables_freshness_reporting", false),
      new FlagConfig("appmanager_report_gk_freshness", false)
    );
  }

  @Override
  public Object get() {
    // Returns the same contents as getFlags(), as a new immutable list on each call.
    return getFlags();
  }
}
