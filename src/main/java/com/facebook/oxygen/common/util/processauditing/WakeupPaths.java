package com.facebook.oxygen.common.util.processauditing;

import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Locale;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class WakeupPaths {
    public static String buildPath(boolean z, String str, String str2, String str3, String str4, String str5) {
        return (z ? "/wakeup_restricted/" : "/wakeup/") + sanitizeSegment(str) + "/" + sanitizeSegment(str2) + "/" + sanitizeSegment(str3) + "/" + sanitizeSegment(str4) + "/" + sanitizeSegment(str5);
    }

    /**
     * Null or empty gives "unknown", and "Com.Foo/Bar" gives "com_foo_bar", so each argument stays
     * one segment. Locale.US keeps the lowercasing locale-independent.
     */
    private static String sanitizeSegment(String str) {
        return TextUtils.isEmpty(str) ? "unknown" : str.replaceAll("[./]", "_").toLowerCase(Locale.US);
    }
}
