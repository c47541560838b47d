package com.facebook.oxygen.preloads.sdk.firstparty.contract;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's first-party crash reporter provider: a verified caller updates
 * content://AUTHORITY/crashdata with its process name, ASL session id and a time to live.
 */
public class CrashReporterContract {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".firstparty.crashreporter";

  /** Keys of an update, besides "process_name". */
  public static class Columns {
    public static final String ASL_SESSION_ID = "asl_session_id";
    public static final String TTL = "ttl";
  }
}
