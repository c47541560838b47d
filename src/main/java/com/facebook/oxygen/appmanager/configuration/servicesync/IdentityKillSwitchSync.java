/*
 * Supplies the identity settings for the shared kill-switch sync: the
 * "preloaded_identity_services_kill_switch" flag is written as 1 or 0 into the identityKillSwitch
 * column, with failures reported under its own tag.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.configuration.ConfigurationContract;

/**
 * Pushes the FbServices identity kill switch to FbServices.
 */
public class IdentityKillSwitchSync extends AbstractKillSwitchSync {

    public static final IdentityKillSwitchSync create(InjectionContext injectionContext, Object injectableSource) {

        // Built from the application context taken from the injection context; a new instance is
        // returned on every call.
        return new IdentityKillSwitchSync(ContextProviders.getApplicationContext(injectionContext));

    }
    public IdentityKillSwitchSync(Context context) {
        super(context);
    }

    @Override
    protected String getColumnName() {
        return ConfigurationContract.SettingKeys.identityKillSwitch;
    }

    @Override
    public String getName() {
        return "FbServicesIdentityKillSwitchSync";
    }

    @Override
    protected String getFailureTag() {
        return "FBSERVICES_IDENTITY_KILL_SWITCH_UPDATE_FAILED";
    }

    @Override
    protected String getFlagName() {
        return "preloaded_identity_services_kill_switch";
    }
}
