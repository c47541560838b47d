package com.facebook.oxygen.sdk.app.appmanager.api.provider;

import android.content.ContentUris;
import android.net.Uri;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's direct install API provider: calls go to CALL_URI, and each tracked update
 * is content://CONTENT_AUTHORITY/update/ID.
 */
public class AppManagerUris {
  public static final String CONTENT_AUTHORITY = SdkConstants.BASE_AUTHORITY + ".nekodirect";
  public static final Uri CALL_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

  public static class DownloadUris {
    public static Uri buildUri(long updateId) {
      return ContentUris.withAppendedId(Uri.withAppendedPath(CALL_URI, "update"), updateId);
    }
  }
}
