/*
 * Declares the one feature flag that ProcessAuditorImpl checks before recording any counter:
 * appmanager_process_auditor, with a default of false. get and getFlags return the same
 * one-element list, and provide makes a new instance on each call.
 */
package com.facebook.oxygen.appmanager.common.processaudit;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ProcessAuditorCountersProvider implements FlagSupplier {

  @Override
  public Object get() {
    return getFlags();
  }

  public static final ProcessAuditorCountersProvider provide(
      InjectionContext injectionContext, Object qualifiers) { return new ProcessAuditorCountersProvider(); }

  @Override
  public ImmutableList<FlagConfig> getFlags(){
    return ImmutableList.of(new FlagConfig("appmanager_process_auditor", false));
  }
}
