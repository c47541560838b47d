/*
 * Wraps the integer reason codes reported for Android DownloadManager downloads, three further
 * codes outside the public constants, and two sentinels. Callers can convert between int and enum
 * and log readable names. fromInt scans the members in declaration order and returns the first
 * match, or REASON_INVALID_CODE with a warning. stringify builds its text on fromInt.
 */
package com.facebook.oxygen.appmanager.download;

import android.app.DownloadManager;

import com.facebook.debug.log.DebugLogger;

public enum DownloadReason {
  ERROR_UNKNOWN(DownloadManager.ERROR_UNKNOWN),
  ERROR_FILE_ERROR(DownloadManager.ERROR_FILE_ERROR),
  ERROR_UNHANDLED_HTTP_CODE(DownloadManager.ERROR_UNHANDLED_HTTP_CODE),
  ERROR_HTTP_DATA_ERROR(DownloadManager.ERROR_HTTP_DATA_ERROR),
  ERROR_TOO_MANY_REDIRECTS(DownloadManager.ERROR_TOO_MANY_REDIRECTS),
  ERROR_INSUFFICIENT_SPACE(DownloadManager.ERROR_INSUFFICIENT_SPACE),
  ERROR_DEVICE_NOT_FOUND(DownloadManager.ERROR_DEVICE_NOT_FOUND),
  ERROR_CANNOT_RESUME(DownloadManager.ERROR_CANNOT_RESUME),
  ERROR_FILE_ALREADY_EXISTS(DownloadManager.ERROR_FILE_ALREADY_EXISTS),
  // Not a public Android error code
  ERROR_BLOCKED(1010),
  // Not a public Android error code
  ERROR_AUTO_CANCELLED(1011),
  // Not a public Android error code
  ERROR_MULTIPLE_ERRORS(1012),
  PAUSED_WAITING_TO_RETRY(DownloadManager.PAUSED_WAITING_TO_RETRY),
  PAUSED_WAITING_FOR_NETWORK(DownloadManager.PAUSED_WAITING_FOR_NETWORK),
  PAUSED_QUEUED_FOR_WIFI(DownloadManager.PAUSED_QUEUED_FOR_WIFI),
  PAUSED_UNKNOWN(DownloadManager.PAUSED_UNKNOWN),
  /**
   * Sentinel returned by FileDownloader when an error or pause code has no mapping. It is a real
   * member, so fromInt(-1) returns it without any warning.
   */
  UNKNOWN(-1),
  /**
   * Doubles as the fallback of fromInt. Code 0 also matches it directly in the scan, so that case
   * logs no warning.
   */
  REASON_INVALID_CODE(0);

  private static final String TAG = "DownloadReason";
  private final int mDownloadReasonId;

  private DownloadReason(int downloadReasonId) {
    mDownloadReasonId = downloadReasonId;
  }

  public int asInt() {
    return mDownloadReasonId;
  }

  /**
   * Linear scan: fromInt(-1) returns UNKNOWN, while fromInt(5000) finds no member, logs a warning
   * and returns REASON_INVALID_CODE.
   */
  public static DownloadReason fromInt(int code) {
    for (DownloadReason reason : values()) {
      if (reason.asInt() == code) {
        return reason;
      }
    }
    DebugLogger.warn(
        TAG,
        "Invalid Download Reason: %d",
        code);
    return REASON_INVALID_CODE;
  }

  public static String stringify(int code) {
    DownloadReason reason = fromInt(code);
    // Only the invalid-code result carries the raw number, since its name alone would lose it.
    // stringify(5000) gives "REASON_INVALID_CODE:5000", stringify(0) gives
    // "REASON_INVALID_CODE:0", and stringify(-1) gives "UNKNOWN".
    return (reason == REASON_INVALID_CODE
            ? reason.name() + ":" + code
            : reason.name());
  }
}
