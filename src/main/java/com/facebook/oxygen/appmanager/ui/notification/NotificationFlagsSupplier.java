/*
 * Supplies the gatekeeper flag configurations for notifications: three flags covering update
 * reminders, update success and stub update success, each configured with false.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class NotificationFlagsSupplier implements FlagSupplier {

  public static final NotificationFlagsSupplier create(InjectionContext injector, Object unused) {
    return new NotificationFlagsSupplier();
  }

  @Override
  public Object get() {
    // get returns the same list as getFlags, typed as Object.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // A new immutable list is built on every call.
    return ImmutableList.of(
        new FlagConfig(
            "appmanager_update_reminder_notifications",
            false),
        new FlagConfig(
            "appmanager_update_success_notifications",
            false),
        new FlagConfig(
            "appmanager_stub_update_success_notifications",
            false));
  }
}
