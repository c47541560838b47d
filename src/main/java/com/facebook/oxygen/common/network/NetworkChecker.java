package com.facebook.oxygen.common.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

/** What the device's current network costs the user. */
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
}
