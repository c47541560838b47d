package com.facebook.oxygen.common.downloadmanager.zerorating.common;

import android.net.ConnectivityManager;

/** The kind of network a zero-rating token was fetched on. */
public enum ZeroNetworkType {
  NETWORK_NONE("none"),
  WIFI("wifi"),
  MOBILE("mobile"),
  OTHER("other");

  private final String type;

  ZeroNetworkType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  /** An unknown name gives NETWORK_NONE. */
  public static ZeroNetworkType fromString(String type) {
    for (ZeroNetworkType value : values()) {
      if (value.type.equals(type)) {
        return value;
      }
    }
    return NETWORK_NONE;
  }

  /** From ConnectivityManager's TYPE_* of the active network. */
  public static ZeroNetworkType fromAndroidType(int androidType) {
    switch (androidType) {
      case ConnectivityManager.TYPE_WIFI:
        return WIFI;
      case ConnectivityManager.TYPE_MOBILE:
        return MOBILE;
      default:
        return OTHER;
    }
  }
}
