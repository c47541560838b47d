package com.facebook.preloads.platform.support.http.method;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * The "Use Server" setting: an empty prefix is the production domain, any other prefix names a
 * sandbox under it.
 */
public class SandboxPrefixUtils {
    private static final Pattern PREFIX_PATTERN = Pattern.compile("[a-z0-9.-]+");

    public static boolean isInvalid(String prefix) {
        return !TextUtils.isEmpty(prefix) && !PREFIX_PATTERN.matcher(prefix).matches();
    }

    /** For example, "" gives ".facebook.com" and "dev" gives ".dev.facebook.com". */
    public static String domainFor(String prefix) {
        return TextUtils.isEmpty(prefix) ? ".facebook.com" : "." + prefix + ".facebook.com";
    }

    public static String summaryFor(String prefix) {
        return "graph" + domainFor(prefix);
    }
}
