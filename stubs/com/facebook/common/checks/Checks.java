// Stand-in for the maker's common checks library: argument checks.
package com.facebook.common.checks;

import javax.annotation.Nullable;

/** Checks that throw when a condition the caller relies on does not hold. */
public class Checks {

  public static <T> T checkNotNull(@Nullable T value) {
    if (value == null) {
      throw new NullPointerException();
    }
    return value;
  }

  public static <T> T checkNotNull(@Nullable T value, Object message) {
    if (value == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return value;
  }

  public static void checkCondition(boolean condition) {
    if (!condition) {
      throw new IllegalStateException();
    }
  }
}
