/*
 * Gives reflective access to android.os.SystemProperties. A static initializer looks up the
 * methods once through MethodTable and records in isAvailable whether that worked. The public
 * accessors check that flag and call through invokeReflective. They fall back to an empty string,
 * the caller's default or a no-op when the class or a method is missing or a call fails. An access
 * failure during any call turns isAvailable off for every later call.
 */
package com.facebook.reflect.platform;

import android.os.Build;

import com.facebook.acra.ErrorReporter;
import com.facebook.infer.annotation.Nullsafe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SystemPropertiesReflector {

    private static Method addChangeCallbackMethod;
    private static Method getMethod;
    private static Method getBooleanMethod;
    private static Method getLongMethod;
    private static Method setMethod;
    /**
     * Volatile because invokeReflective may clear it from any calling thread after an access
     * failure; once false it is never set true again.
     */
    private static volatile boolean isAvailable;

    static {
        final MethodTable methods = MethodTable.loadMethods();
        if (methods != null) {
            addChangeCallbackMethod = methods.addChangeCallbackMethod;
            getMethod = methods.getMethod;
            getBooleanMethod = methods.getBooleanMethod;
            getLongMethod = methods.getLongMethod;
            setMethod = methods.setMethod;

            isAvailable = true;
        } else {
            // All handles are cleared together, so the class is either fully loaded or reports
            // itself unavailable.
            addChangeCallbackMethod = null;
            getMethod = null;
            getBooleanMethod = null;
            getLongMethod = null;
            setMethod = null;

            isAvailable = false;
        }
    }

    /** @see android.os.SystemProperties#get(String) */
    public static String getProperty(final String key) {
        if (!isAvailable) {
            return "";
        }
        final String result = (String) invokeReflective(getMethod, key);
        // A null from invokeReflective, from a failed call or access, is mapped to an empty
        // string, the same as the unavailable case.
        return result != null ? result : "";
    }

    /** @see android.os.SystemProperties#getLong(String, long) */
    public static long getLongProperty(final String key, final long defaultValue) {
        if (!isAvailable) {
            return defaultValue;
        }
        // The default is passed through so the platform method applies it as well; for example,
        // getLongProperty("k", 5) returns 5 when k is unset, when reflection is off, or when the
        // call fails.
        final Long result = (Long) invokeReflective(getLongMethod, key, defaultValue);
        return result != null ? result : defaultValue;
    }

    /** @see android.os.SystemProperties#addChangeCallback(Runnable) */
    public static void addChangeCallback(final Runnable callback) {
        if (!isAvailable) {
            return;
        }
        // Below API 16 addChangeCallbackMethod is null, so invokeReflective returns without
        // registering the callback.
        invokeReflective(addChangeCallbackMethod, callback);
    }

    /**
     * Static methods are invoked with a null receiver. A null method yields null, and an
     * IllegalAccessException disables all later calls. An exception thrown by the target itself is
     * reported to ErrorReporter and also yields null.
     */
    private static Object invokeReflective(final Method method, final Object... args) {
        if (method == null) {
            return null;
        }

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

    private static class MethodTable {

        public final Method addChangeCallbackMethod;

        public final Method getMethod;

        public final Method getBooleanMethod;

        public final Method getLongMethod;

        public final Method setMethod;

        /**
         * Returns null if the class or any of the four unconditional methods cannot be found, so
         * one missing method makes the whole table unusable; only addChangeCallback is optional,
         * and it is looked up from API 16 on.
         */
        public static MethodTable loadMethods() {
            try {
                final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");

                final Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                final Method getBooleanMethod = systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
                final Method getLongMethod = systemPropertiesClass.getMethod("getLong", String.class, long.class);
                final Method setMethod = systemPropertiesClass.getMethod("set", String.class, String.class);

                final Method addChangeCallbackMethod =
                        Build.VERSION.SDK_INT >= 16 ? systemPropertiesClass.getMethod("addChangeCallback", Runnable.class) : null;

                return new MethodTable(addChangeCallbackMethod, getMethod, getBooleanMethod, getLongMethod, setMethod);
            } catch (final ClassNotFoundException ex) {
                // SystemProperties class is missing.
            } catch (final NoSuchMethodException ex) {
                // Required API is missing.
            }
            return null;
        }

        private MethodTable(
                final Method addChangeCallbackMethod,
                final Method getMethod,
                final Method getBooleanMethod,
                final Method getLongMethod,
                final Method setMethod) {
            this.addChangeCallbackMethod = addChangeCallbackMethod;
            this.getMethod = getMethod;
            this.getBooleanMethod = getBooleanMethod;
            this.getLongMethod = getLongMethod;
            this.setMethod = setMethod;
        }
    }
}
