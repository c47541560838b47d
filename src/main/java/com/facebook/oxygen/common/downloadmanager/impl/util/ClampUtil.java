/*
 * Clamps a long into lower..upper: below returns lower, above returns upper, for example clamp(7,
 * 0, 5) gives 5.
 */
package com.facebook.oxygen.common.downloadmanager.impl.util;

import java.util.Random;

public final class ClampUtil {

  private static final Random random = new Random();

  public static long clamp(long value, long lower, long upper) {
    if (value < lower) {
      return lower;
    } else if (value > upper) {
      return upper;
    }
    return value;
  }

}
