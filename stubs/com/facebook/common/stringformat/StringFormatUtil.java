// Stand-in for the maker's common string library: string formatting.
package com.facebook.common.stringformat;

import java.util.Locale;

/** Formats with fixed (US) locale rules, so output does not depend on the device locale. */
public class StringFormatUtil {

  public static String formatStrLocaleSafe(String format, Object... args) {
    if (args == null || args.length == 0) {
      return format;
    }
    return String.format(Locale.US, format, args);
  }
}
