/*
 * Reports the estimated downstream bandwidth of the currently active network, reaching
 * ConnectivityManager through the Context that the dependency injector provides. getInstance
 * constructs the object while the injector's scope is entered and exits that scope in finally.
 */
package com.facebook.oxygen.common.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class NetworkUtil {
    private final Provider<Context> contextProvider;
    private InjectionContext scope;

    public static final NetworkUtil getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new NetworkUtil(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public NetworkUtil(InjectionContext injector) {
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.scope = new InjectionContext(0, injector);
    }

    public int getDownstreamBandwidthKbps() throws DownstreamBandwithCheckException {
        // getActiveNetwork is only available from API 23, so older devices get the checked
        // exception instead of a value.
        if (Build.VERSION.SDK_INT < 23) {
            throw new DownstreamBandwithCheckException();
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) this.contextProvider.get().getSystemService("connectivity");
        // A result of 0 stands for no active network or no reported capabilities, so callers can't
        // tell these apart from a link that reports 0 kbps.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return 0;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (networkCapabilities == null) {
            return 0;
        }
        return networkCapabilities.getLinkDownstreamBandwidthKbps();
    }

    /**
     * Checked, so callers must handle devices where the bandwidth can't be queried.
     */
    public static class DownstreamBandwithCheckException extends Exception {}
}
