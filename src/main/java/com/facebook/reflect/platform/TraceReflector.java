/*
 * Reaches android.os.Trace tag checks and the app-tracing permission through reflection, only on
 * API 18 and up. The static initializer fills the method handles and the TRACE_TAG_APP value from
 * TraceMethodTable. If that fails, it leaves them null and zero with isAvailable false. The public
 * calls return false or do nothing when unavailable, and an access failure during any call turns
 * isAvailable off for all later calls.
 */
package com.facebook.reflect.platform;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Trace;

import com.facebook.acra.ErrorReporter;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.infer.annotation.Assertions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class TraceReflector {
    public static final boolean isSupported = Build.VERSION.SDK_INT >= 18;

    private static Method isTagEnabledMethod;
    private static Method setAppTracingAllowedMethod;
    /**
     * Public and mutable; it holds the platform's app tag value when loading succeeded and 0
     * otherwise.
     */
    public static long tracingAppTag;
    private static volatile boolean isAvailable;

    static {
        // Below API 18 the lookup is skipped entirely and the fallback branch runs.
        final TraceMethodTable methods =
                isSupported ? TraceMethodTable.loadMethods() : null;

        if (methods != null) {
            isTagEnabledMethod = methods.isTagEnabledMethod;
            setAppTracingAllowedMethod = methods.setAppTracingAllowedMethod;
            tracingAppTag = methods.tracingAppTag;
            isAvailable = true;
        } else {
            isTagEnabledMethod = null;
            setAppTracingAllowedMethod = null;
            tracingAppTag = 0;
            isAvailable = false;
        }
    }

    /** @see android.os.Trace#isTagEnabled(long) */
    public static boolean isTagEnabled(final long tag) {
        if (!isAvailable) {
            return false;
        }
        // assertNotNull holds here because isAvailable only starts true when loadMethods returned
        // non-null handles. A null result from a failed call reads as false.
        final Boolean result = (Boolean) invokeReflective(Assertions.assertNotNull(isTagEnabledMethod), tag);
        return result != null ? result : false;
    }

    /** @see android.os.Trace#setAppTracingAllowed(boolean) */
    public static void setAppTracingAllowed(final boolean allowed) {
        if (!isAvailable) {
            return;
        }
        invokeReflective(Assertions.assertNotNull(setAppTracingAllowedMethod), allowed);
    }

    /**
     * Unlike the SystemProperties version, there is no null check on method, so callers must pass
     * a loaded handle. Static targets take a null receiver.
     */
    private static Object invokeReflective(final Method method, final Object... args) {
        try {
            return method.invoke(null, args);
        } catch (final IllegalAccessException ex) {
            isAvailable = false;
            return null;
        } catch (final InvocationTargetException ex) {
            ErrorReporter.getInstance().handleException(ex, null);
            return null;
        }
    }

    private static class TraceMethodTable {

        public final Method isTagEnabledMethod;

        public final Method setAppTracingAllowedMethod;

        public final long tracingAppTag;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public static TraceMethodTable loadMethods() {
            try {
                final Method isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);

                final Method setAppTracingAllowedMethod =
                        Trace.class.getMethod("setAppTracingAllowed", boolean.class);
                final Field fieldTraceTagApp = Trace.class.getField("TRACE_TAG_APP");

                // Only a field declared as long is accepted; any other type returns null and
                // leaves tracing unavailable.
                if (fieldTraceTagApp.getType() != long.class) {
                    return null;
                }
                // Static field, so getLong takes a null receiver.
                final long tracingAppTag = fieldTraceTagApp.getLong(null);

                return new TraceMethodTable(isTagEnabledMethod, setAppTracingAllowedMethod, tracingAppTag);
            } catch (final NoSuchMethodException ex) {
                // Required API is missing.
            } catch (final IllegalAccessException ex) {
                // Constant is not accessible.
            } catch (final NoSuchFieldException ex) {
                // Missing constant
            }
            return null;
        }

        public TraceMethodTable(final Method isTagEnabledMethod, final Method setAppTracingAllowedMethod, final long tracingAppTag) {
            this.isTagEnabledMethod = isTagEnabledMethod;
            this.setAppTracingAllowedMethod = setAppTracingAllowedMethod;
            this.tracingAppTag = tracingAppTag;
        }
    }
}
