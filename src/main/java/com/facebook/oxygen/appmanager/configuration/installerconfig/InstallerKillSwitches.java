/*
 * Declares the nine installer gatekeepers in two forms. killSwitches is a set that
 * containsAnySwitch uses to decide whether a batch of updated config keys concerns the installer.
 * getFlags is a list of FlagConfig entries handed out through the FlagSupplier interface. Keep
 * both in step with the names InstallerConfigSync.pushInstallerConfig reads.
 */
package com.facebook.oxygen.appmanager.configuration.installerconfig;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class InstallerKillSwitches implements FlagSupplier {

    /**
     * Static and immutable, so the set is shared by all callers; a name added here but not to
     * getFlags leaves the two lists out of step.
     */
    static final ImmutableSet<String> killSwitches = ImmutableSet.of(
            "appmanager_installer_oculus_killswitch",
            "appmanager_installer_crash_reports_switch",
            "appmanager_installer_redirect_app_details_switch",
            "appmanager_installer_api_kill_switch",
            "appmanager_installer_manifest_lite_switch",
            "appmanager_installer_oculus_enforce_vr_enabled_gk",
            "appmanager_installer_vr_sig_verifier_killswitch",
            "appmanager_installer_zip_compat_killswitch",
            "appmanager_installer_oculus_store_esig_check_killswitch"
    );

    /**
     * Builds a new stateless instance; both arguments are ignored.
     */
    public static final InstallerKillSwitches create(InjectionContext applicationContext, Object unused) {
        return new InstallerKillSwitches();
    }

    @Override
    public Object get() {
        // The FlagSupplier get() returns the same list as getFlags.
        return getFlags();
    }

    @Override
    public ImmutableList<FlagConfig> getFlags() {
        // A new list is built on each call. The boolean argument is true only for the redirect app
        // details switch; the other eight pass false.
        return ImmutableList.of(
                new FlagConfig("appmanager_installer_oculus_killswitch",
                        false),
                new FlagConfig("appmanager_installer_crash_reports_switch",
                        false),
                new FlagConfig("appmanager_installer_redirect_app_details_switch",
                        true),
                new FlagConfig("appmanager_installer_api_kill_switch",
                        false),
                new FlagConfig("appmanager_installer_manifest_lite_switch",
                        false),
                new FlagConfig("appmanager_installer_oculus_enforce_vr_enabled_gk",
                        false),
                new FlagConfig("appmanager_installer_vr_sig_verifier_killswitch",
                        false),
                new FlagConfig("appmanager_installer_zip_compat_killswitch",
                        false),
                new FlagConfig("appmanager_installer_oculus_store_esig_check_killswitch",
                        false)
        );
    }

    /**
     * True when Sets.intersection over the given names and killSwitches is not empty.
     */
    public static boolean containsAnySwitch(Set<String> flagNames) {
        // Example: {"x", "appmanager_installer_zip_compat_killswitch"} intersects in one name and
        // returns true; an empty set, or one with no switch names, returns false.
        return !Sets.intersection(flagNames, killSwitches).isEmpty();
    }
}
