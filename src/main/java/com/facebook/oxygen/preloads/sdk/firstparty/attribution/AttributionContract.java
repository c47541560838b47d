package com.facebook.oxygen.preloads.sdk.firstparty.attribution;

import android.net.Uri;

/**
 * The app manager's partner attribution provider: the root gives the attribution json,
 * "device_id" the device id and "attribution_info" the periodic info row.
 */
public class AttributionContract {
  public static final String AUTHORITY = "com.facebook.appmanager.attribution";

  public static final Uri CONTENT_URI = new Uri.Builder()
      .scheme("content")
      .authority(AUTHORITY)
      .build();

  public static final Uri DEVICE_ID_URI = Uri.withAppendedPath(CONTENT_URI, "device_id");
}
