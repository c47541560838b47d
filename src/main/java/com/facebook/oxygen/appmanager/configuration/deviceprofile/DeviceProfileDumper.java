/*
 * Prints the current device profile for diagnostics under the label "device-profile". A dump asks
 * the provider for a freshly built profile, writes its hash, then writes every profile entry as
 * "key: value" indented by two, in the map's insertion order; since the profile map itself carries
 * a "hash" entry, the hash appears twice in the output.
 */
package com.facebook.oxygen.appmanager.configuration.deviceprofile;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.util.Iterator;
import java.util.Map;

/**
 * Dumps the device profile.
 */
public class DeviceProfileDumper implements Dumpable {
    /**
     * Enters the injection scope only around the constructor; the finally block exits it even if
     * construction throws, so the scope does not leak to the caller.
     */
    public static final DeviceProfileDumper create(InjectionContext injectionContext, Object injectableSource) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new DeviceProfileDumper(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    private final Provider<DeviceProfileProvider> profileProvider;

    private InjectionContext mInjectionContext;

    public DeviceProfileDumper(InjectionContext injectionContext) {
        this.profileProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_PROFILE_PROVIDER, mInjectionContext);
        this.mInjectionContext = new InjectionContext(0, injectionContext);
    }

    @Override
    public void dump(IndentingPrintStream indentingPrintStream) {
        // Each dump rebuilds the profile rather than reading a stored copy, so the output reflects
        // device and SIM state at dump time.
        final DeviceProfileData data = profileProvider.get().getProfile();
        indentingPrintStream.println("hash: " + data.hash);
        indentingPrintStream.println("profile: ");
        indentingPrintStream.increaseIndent(2);
        Iterator<?> iterator = data.profile.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<?, ?> item = (Map.Entry<?, ?>) iterator.next();
            indentingPrintStream.println(item.getKey() + ": " + item.getValue());
        }
    }

    @Override
    public String getLabel() {
        return "device-profile";
    }
}
