package com.facebook.oxygen.appmanager.apphealth.oem;

import com.facebook.inject.Injector;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Gatekeeper configuration provider that declares the gate used by the Samsung warning
 * notification logging.
 */
public class SamsungWarningConfigProvider implements FlagSupplier {
  public static final SamsungWarningConfigProvider create(Injector injector, Object unused) {
    return new SamsungWarningConfigProvider();
  }

  @Override
  public Object get() {
    return getWarningConfigs();
  }

  @Override
  public ImmutableList<FlagConfig> getWarningConfigs() {
    // This gate name must match the one checked in OemAppHealthReceiver.handleIntent. The default
    // false keeps the feature off.
    return ImmutableList.of(new FlagConfig("appmanager_samsung_warning_notification", false));
  }
}
