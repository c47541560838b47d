/*
 * Maps ids from two download APIs into one long space. Android ids stay non-negative, Catalyst ids
 * are folded to -101 and below, and -100 to -1 are left unused.
 */
package com.facebook.oxygen.appmanager.download;

class DownloadIds {

  static long toAndroidId(long downloadId) {
    return convertId(downloadId, false);
  }

  static long toCatalystId(long downloadId) {
    return convertId(downloadId, true);
  }

  /**
   * Undoes toCatalystId for mapped ids: -105 gives -(-105 + 101) = 4, while ids from -100 to -1
   * are returned as they are.
   */
  static long normalizeId(long downloadId) {
    if (isAndroidId(downloadId)) {
      return downloadId;
    } else if (isCatalystId(downloadId)) {
      return -((downloadId - CATALYST_BASE_ID));
    } else {
      return downloadId;
    }
  }

  private static long convertId(long downloadId, boolean catalyst) {
    if (downloadId < 0) {
      return downloadId;
    }
    return catalyst ? CATALYST_BASE_ID - downloadId : downloadId;
  }

  static boolean isAndroidId(long downloadId) {
    return downloadId >= 0;
  }

  static boolean isCatalystId(long downloadId) {
    return downloadId <= CATALYST_BASE_ID;
  }

  // Catalyst ids are mapped at or below this value so they never collide with
  // the non-negative Android ids.
  private static final int CATALYST_BASE_ID = -101;

}
