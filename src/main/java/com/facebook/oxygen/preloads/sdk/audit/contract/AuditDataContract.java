package com.facebook.oxygen.preloads.sdk.audit.contract;

import android.net.Uri;

/**
 * The audit data provider an app of the family exposes: its counters are read from and reset
 * through the provider of AUTHORITY + ".auditdata".
 */
public class AuditDataContract {
  public static String getProviderAuthority(String authority) {
    return authority + ".auditdata";
  }

  public static Uri getQueryUri(String authority) {
    return Uri.parse("content://" + getProviderAuthority(authority) + "/counters");
  }

  public static Uri getUpdateUri(String authority) {
    return Uri.parse("content://" + getProviderAuthority(authority) + "/counters/reset");
  }
}
