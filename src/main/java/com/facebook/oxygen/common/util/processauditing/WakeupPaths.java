/*
 * Builds wakeup counter paths whose segments are null-safe, lowercase and free of '.' and '/'.
 */
package com.facebook.oxygen.common.util.processauditing;

import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Locale;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class WakeupPaths {
    /**
     * For example, restricted false with "com.Foo", ":bg", null, "Tick" and "A.B" gives
     * "/wakeup/com_foo/:bg/unknown/tick/a_b".
     */
    public static String buildPath(boolean restricted, String packageName, String processName, String tag, String counterName, String type) {
        return (restricted ? "/wakeup_restricted/" : "/wakeup/") + sanitizeSegment(packageName) + "/" + sanitizeSegment(processName) + "/" + sanitizeSegment(tag) + "/" + sanitizeSegment(counterName) + "/" + sanitizeSegment(type);
    }

    private static String sanitizeSegment(String segment) {
        // Replacing '.' and '/' keeps each value to one path segment, and Locale.US keeps
        // lowercasing independent of the device locale.
        return TextUtils.isEmpty(segment) ? "unknown" : segment.replaceAll("[./]", "_").toLowerCase(Locale.US);
    }
}
