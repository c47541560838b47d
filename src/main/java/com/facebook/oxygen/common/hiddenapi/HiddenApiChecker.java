/*
 * Reads an app's hidden API enforcement policy value and turns it into an allowed or denied
 * result. checkPolicy returns allowed below SDK 28 without reading anything. Otherwise it reads
 * the value through readEnforcementPolicy, which calls a reflective accessor and falls back to
 * parsing the ApplicationInfo dump text. Any exception becomes a disallowed failure result. The
 * isPolicyDisabled helpers report true only for a value of exactly 0 and turn errors into false.
 * The reflected Method and the compiled Pattern are cached in instance fields on first use.
 */
package com.facebook.oxygen.common.hiddenapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.PrintStreamPrinter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiddenApiChecker {
    /**
     * Looked up on the runtime class of the first ApplicationInfo passed in, then reused for every
     * later call.
     */
    private Method policyMethod;
    /**
     * Compiled only the first time the dump fallback is needed.
     */
    private Pattern policyPattern;

    public PolicyResult getPolicyResult(Context context) {
        return checkPolicy(context.getApplicationInfo());
    }

    @SuppressLint({"PrivateApi", "CatchGeneralException"})
    public PolicyResult checkPolicy(ApplicationInfo info) {
        if (Build.VERSION.SDK_INT < 28) {
            return new PolicyResult(true, "android-version-is-under-P", "sdk_int=" + Build.VERSION.SDK_INT);
        }
        try {
            final int policy = readEnforcementPolicy(info);
            // Values -1, 0, 1 and 3 are allowed; any other value, such as 2, gives allowed=false
            // with the same reason, and details carries the raw number in both cases.
            if (policy == -1 || policy == 0 || policy == 1 || policy == 3) {
                return new PolicyResult(true, "application-info", "ApplicationInfo->getHiddenApiEnforcementPolicy=" + policy);
            }
            return new PolicyResult(false, "application-info", "ApplicationInfo->getHiddenApiEnforcementPolicy=" + policy);
        } catch (Exception e) {
            return new PolicyResult(false, "failure", String.valueOf(e));
        }
    }

    @SuppressLint("CatchGeneralException")
    public boolean isPolicyDisabled(ApplicationInfo info) {
        boolean ret = false;
        try {
            // Only an exact 0 counts as disabled; a failed read leaves ret at false.
            ret = readEnforcementPolicy(info) == 0;
        } catch (Exception ex) {
            // Return false
        }
        return ret;
    }

    public boolean isPolicyDisabledFor(PackageInfo info) {
        // A PackageInfo without applicationInfo is reported as not disabled.
        if (info.applicationInfo == null) {
            return false;
        }

        return isPolicyDisabled(info.applicationInfo);
    }

    /**
     * Reads the hidden api enforcement policy of the given application info through the
     * getHiddenApiEnforcementPolicy accessor, found via reflection. If that method is not
     * available, the policy is parsed from the application info dump instead.
     *
     * @param info typically retrieved with context.getApplicationInfo or from package manager.
     */
    private int readEnforcementPolicy(ApplicationInfo info) throws IllegalAccessException, InvocationTargetException {
        try {
            if (policyMethod == null) {
                policyMethod = info.getClass().getMethod("getHiddenApiEnforcementPolicy");
            }
            // The cast unboxes the Integer returned by invoke.
            return (int) policyMethod.invoke(info);
        } catch (NoSuchMethodException e) {
            // Only a missing method falls back to the dump; IllegalAccessException and
            // InvocationTargetException reach the caller.
            if (policyPattern == null) {
                policyPattern = Pattern.compile("HiddenApiEnforcementPolicy=(\\d+)");
            }

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Writes the info's field listing into the in-memory stream, with an empty line
            // prefix.
            info.dump(new PrintStreamPrinter(new PrintStream(stream)), "");
            final String appInfoState = new String(stream.toByteArray());

            final Matcher matcher = policyPattern.matcher(appInfoState);
            // The first match wins; for example, a dump line HiddenApiEnforcementPolicy=2 yields
            // 2.
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            } else {
                // No match means the policy cannot be read; checkPolicy turns this into a failure
                // result.
                throw new IllegalStateException("Cannot find HiddenApiEnforcementPolicy in application info dump for " + info.packageName);
            }
        }
    }

    /**
     * Pairs the allowed flag with a short reason tag and a details string that holds the raw value
     * or the exception text.
     */
    public static class PolicyResult {
        public final boolean allowed;
        public final String reason;
        public final String details;

        public PolicyResult(boolean allowed, String reason, String details) {
            this.allowed = allowed;
            this.reason = reason;
            this.details = details;
        }
    }
}
