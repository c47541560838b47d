package com.facebook.preloads.platform.common.util.text;

import java.util.Locale;

/**
 * String helpers shared by the platform: formatting that does not depend on the device locale,
 * and null-safe checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Formats with Locale.US, so numbers read the same on every device. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    /** True when both are null or both hold the same characters. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
