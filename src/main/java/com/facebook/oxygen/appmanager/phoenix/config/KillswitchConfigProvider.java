/*
 * Lists one flag default, appmanager_phoenix_killswitch set to true, which is the gate name that
 * PhoenixConfig.isKillswitchEnabled and PhoenixExperimentSync check. get() just returns the
 * getFlags() list, and create builds a new instance on every call, ignoring both arguments.
 */
package com.facebook.oxygen.appmanager.phoenix.config;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Supplies the default of the phoenix killswitch.
 */
public class KillswitchConfigProvider implements FlagSupplier {

    public static final KillswitchConfigProvider create(
            InjectionContext injectorThis, Object ignored) {
        return new KillswitchConfigProvider();
    }

    @Override
    public Object get() {
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        return ImmutableList.of(new FlagConfig("appmanager_phoenix_killswitch", true));
    }
}
