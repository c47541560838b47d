// Stand-in for the maker's common string library: string helpers.
package com.facebook.common.strings;

import javax.annotation.Nullable;

/** String helpers. */
public class StringUtil {

  public static boolean isNullOrEmpty(@Nullable String value) {
    return value == null || value.isEmpty();
  }
}
