package com.facebook.oxygen.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

/** The device's current network: what it costs the user and what kind it is. */
public class NetworkChecker {
  private final ConnectivityManager connectivityManager;

  public static final NetworkChecker create(InjectionContext injector, Object unused) {
    return new NetworkChecker(
        (ConnectivityManager)
            ContextProviders.getApplicationContext(injector)
                .getSystemService(Context.CONNECTIVITY_SERVICE));
  }

  NetworkChecker(ConnectivityManager connectivityManager) {
    this.connectivityManager = connectivityManager;
  }

  /** True on a network that may charge for data, e.g. mobile data or a metered hotspot. */
  public boolean isMetered() {
    return connectivityManager.isActiveNetworkMetered();
  }

  public boolean isWifiConnected() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
