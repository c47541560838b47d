/*
 * Supplies a single feature flag, "appmanager_samsung_warning_notification", with a default of
 * false, which OemAppHealthReceiver checks before handling an intent; get returns the same list as
 * getFlags.
 */
package com.facebook.oxygen.appmanager.apphealth.oem;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Gatekeeper configuration provider that declares the gate used by the Samsung warning
 * notification logging.
 */
public class SamsungWarningConfigProvider implements FlagSupplier {
  /**
   * Both arguments are ignored; each call builds a new instance.
   */
  public static final SamsungWarningConfigProvider create(InjectionContext injector, Object unused) {
    return new SamsungWarningConfigProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(new FlagConfig("appmanager_samsung_warning_notification", false));
  }
}
