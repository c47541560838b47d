/*
 * Supplies the feature flag that gates autostart. AutostartPolicy reads
 * "appmanager_autostart_enabled" through FeatureFlags before it allows any autostart.
 */
package com.facebook.oxygen.appmanager.ui.autostart;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class AutostartFlags implements FlagSupplier {
    public static final AutostartFlags create(InjectionContext injector, Object object) {
        return new AutostartFlags();
    }

    @Override
    public Object get() {
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        // This single flag is the only entry the supplier returns.
        return ImmutableList.of(new FlagConfig("appmanager_autostart_enabled", true));
    }
}
