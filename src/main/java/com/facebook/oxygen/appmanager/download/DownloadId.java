package com.facebook.oxygen.appmanager.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides utility functions related to download IDs. A download ID is a long value that is
 * either in the raw range (non-negative values) or in the encoded range (-101 and below).
 */
class DownloadId {

  /**
   * Marks a download ID in the encoded range.
   *
   * <p>Those values are -101 and below.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface EncodedDownloadId {}

  /**
   * Marks a download ID in the raw range.
   *
   * <p>Those values are in the range of [0; 9223372036854775807].
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface RawDownloadId {}

  /** Maps a non-negative ID into the encoded range when {@code shouldEncode} is set. */
  private static long encodeId(long downloadId, boolean shouldEncode) {
    // Raw IDs are mirrored below -100, so raw 0 becomes -101 and raw 5 becomes -106. The two
    // ranges never share a value.
    if (downloadId >= 0 && shouldEncode) {
      return -100 - 1 - downloadId;
    }
    return downloadId;
  }

  static long toRawId(@EncodedDownloadId long encodedId) {
    return decodeId(encodedId);
  }

  static long toEncodedId(@RawDownloadId long encodedId) {
    return encodeId(encodedId, true);
  }

  /**
   * Maps an ID in the encoded range back to the raw range. Any other ID is returned unchanged.
   */
  static long decodeId(long id) {
    // Reverses encodeId, so -106 gives back 5. IDs from -100 to -1 belong to neither range and are
    // returned as they are.
    return isRawId(id) || !isEncodedId(id) ? id : -(id + 100 + 1);
  }

  /** Tells if the given value is in the raw range (non-negative values). */
  static boolean isRawId(long id) {
    return id >= 0;
  }

  /** Tells if the given value is in the encoded range (-101 and below). */
  static boolean isEncodedId(long id) {
    return id <= -100 - 1;
  }
}
