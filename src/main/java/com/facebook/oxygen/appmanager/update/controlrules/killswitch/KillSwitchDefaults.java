/*
 * Supplies default flag configurations to the feature flag system, made of a single entry that
 * pairs the update control rules kill switch with the value true.
 */
package com.facebook.oxygen.appmanager.update.controlrules.killswitch;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

/**
 * Supplies kill switch defaults.
 */
public class KillSwitchDefaults implements FlagSupplier {

    /**
     * Same string that UpdateControlRulesManager queries; while that flag is enabled,
     * checkUpdateRules allows every update without consulting any rule.
     */
    private static final String UPDATE_FLOW_KILLSWITCH = "appmanager_update_control_rules_killswitch";

    public static final KillSwitchDefaults create(
            InjectionContext injectionContext, Object _ignore) {
        return new KillSwitchDefaults();
    }

    @Override
    public Object get() {
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        return ImmutableList.of(new FlagConfig(UPDATE_FLOW_KILLSWITCH, true));
    }
}
