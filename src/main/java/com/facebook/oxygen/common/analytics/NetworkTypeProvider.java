package com.facebook.oxygen.common.analytics;

import android.net.NetworkInfo;

import com.facebook.analytics2.logger.ConnectionTypeSource;
import com.facebook.bindings.BindingIds;
import com.facebook.common.strings.StringUtil;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

import java.util.Locale;

/**
 * Information about the network type. Provides a tuple of interface type and subtype that the
 * connection is using.
 */
public class NetworkTypeProvider implements ConnectionTypeSource {
  private InjectionContext injector;

  public static final NetworkTypeProvider getInstance(InjectionContext injectionContext) {
    return (NetworkTypeProvider) InjectorRegistry.getInstance(AnalyticsModule.Keys.networkKey, injectionContext, null);
  }

  public static final NetworkTypeProvider createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      // Pushed around construction and popped in finally, so the registry stays balanced even if
      // the constructor throws.
      InjectorRegistry.enterScope(injectionContext);
      return new NetworkTypeProvider(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NetworkTypeProvider(InjectionContext injectionContext) {
    injector = new InjectionContext(0, injectionContext);
  }

  @Override
  public String getConnectionType() {
    // For example, type "WIFI" with no subtype gives "wifi-none", and no network info at all gives
    // "none-none".
    return getNetworkType() + "-" + getNetworkSubtype();
  }

  /** @return the type of the network currently in use, or "none". */
  public String getNetworkType() {
    // Each helper fetches NetworkInfo separately, so type and subtype come from two lookups.
    NetworkInfo netInfo =
        (NetworkInfo) InjectorRegistry.getInstance(BindingIds.BindingKeys.NETWORK_INFO, injector);
    if (netInfo != null && !StringUtil.isNullOrEmpty(netInfo.getTypeName())) {
      // Locale.US keeps the lowercasing independent of the device locale.
      return netInfo.getTypeName().toLowerCase(Locale.US);
    }
    return "none";
  }

  /** @return the subtype of the network currently in use, or "none". */
  public String getNetworkSubtype() {
    NetworkInfo netInfo =
        (NetworkInfo) InjectorRegistry.getInstance(BindingIds.BindingKeys.NETWORK_INFO, injector);
    if (netInfo != null && !StringUtil.isNullOrEmpty(netInfo.getSubtypeName())) {
      return netInfo.getSubtypeName().toLowerCase(Locale.US);
    }
    return "none";
  }
}
