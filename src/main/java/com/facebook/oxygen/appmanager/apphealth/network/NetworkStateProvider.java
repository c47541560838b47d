/*
 * Reports the device's current network state as an app-health metric map keyed by string names.
 * getMetrics gets a WifiManager from the injector for the enabled flag. Three helpers read the
 * injected NetworkInfo: one checks for a connected Wi-Fi link, and the others read the type and
 * subtype names. A fourth checks whether the injected ConnectivityManager's active network is
 * metered. Every value is stored as a string: booleans through Boolean.toString, and names
 * lower-cased or replaced with "none". Each helper looks up its own dependency through the same
 * child InjectionContext, so the fields come from separate lookups rather than one shared object.
 */
package com.facebook.oxygen.appmanager.apphealth.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.core.net.ConnectivityManagerCompat;

import com.facebook.bindings.BindingIds;
import com.facebook.common.strings.StringUtil;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.apphealth.metrics.AppHealthMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NetworkStateProvider implements AppHealthMetrics {
  @Override
  public String getName() {
    return "current_network_stats";
  }

  /**
   * Builds the provider inside the given injector's scope; the finally block exits the scope even
   * if the constructor throws.
   */
  public static final NetworkStateProvider create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NetworkStateProvider(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private InjectionContext injectionContext;

  public NetworkStateProvider(InjectionContext injector) {
    // Child context wrapping the caller's injector; every later InjectorRegistry lookup in this
    // class goes through it.
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public Map<String, ?> getMetrics() {
    WifiManager wm =
        (WifiManager)
            InjectorRegistry.getInstance(BindingIds.BindingKeys.WIFI_MANAGER_PROVIDER_ID, injectionContext);

    Map<String, Object> stats = new HashMap<>();
    stats.put("wifi_enabled", Boolean.toString(wm.isWifiEnabled()));
    stats.put("wifi_connected", Boolean.toString(isWifiConnected()));
    stats.put("network_type", getNetworkTypeName());
    stats.put("network_subtype", getNetworkSubtypeName());
    stats.put("network_metered", Boolean.toString(isMeteredNetwork()));
    return stats;
  }

  private String getNetworkTypeName() {
    NetworkInfo networkInfo =
        (NetworkInfo)
            InjectorRegistry.getInstance(BindingIds.BindingKeys.NETWORK_INFO, injectionContext);
    // A null NetworkInfo or a null or empty type name gives "none"; otherwise a name such as
    // "WIFI" becomes "wifi", with Locale.US keeping the lower-casing independent of the device
    // locale.
    return networkInfo != null && !StringUtil.isNullOrEmpty(networkInfo.getTypeName()) ?
        networkInfo.getTypeName().toLowerCase(Locale.US) : "none";
  }

  private boolean isWifiConnected() {
    NetworkInfo networkInfo =
        (NetworkInfo)
            InjectorRegistry.getInstance(BindingIds.BindingKeys.NETWORK_INFO, injectionContext);
    // True only when a NetworkInfo exists, reports connected, and is of TYPE_WIFI, so Wi-Fi that
    // is switched on but not joined yields false.
    return networkInfo != null
        && networkInfo.isConnected()
        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private String getNetworkSubtypeName() {
    NetworkInfo networkInfo =
        (NetworkInfo)
            InjectorRegistry.getInstance(BindingIds.BindingKeys.NETWORK_INFO, injectionContext);
    // Same rule as the type name: a missing or empty subtype becomes "none", anything else is
    // lower-cased with Locale.US.
    return networkInfo != null && !StringUtil.isNullOrEmpty(networkInfo.getSubtypeName()) ?
        networkInfo.getSubtypeName().toLowerCase(Locale.US) : "none";
  }

  private boolean isMeteredNetwork() {
    ConnectivityManager connManager =
        (ConnectivityManager)
            InjectorRegistry.getInstance(
                BindingIds.BindingKeys.CONNECTIVITY_MANAGER, injectionContext);
    return ConnectivityManagerCompat.isActiveNetworkMetered(connManager);
  }
}
