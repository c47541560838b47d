/*
 * Writes intents and bundles to the debug log at a chosen level, in one of two forms. The short
 * form is a one-line toString; the detailed form is an indented tree of package, component,
 * action, sorted categories, data, type, named flags and sorted extras. The static detail methods
 * call each other for nested bundles and intents, adding two spaces of indent per level. Instance
 * methods choose the form by reading the diagnostics-mode state and a shared preference through
 * injected providers. initInstance creates one instance lazily inside a scoped injector and keeps
 * it in a volatile static field.
 */
package com.facebook.oxygen.common.debug;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeState;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.TreeMultimap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntentLogger {
  public static final IntentLogger getInstance(InjectionContext context) {
    return (IntentLogger) InjectorRegistry.getInstance(
        OxpLogModule.LogProviderIds.errorReporterId, context, null);
  }

  public IntentLogger(InjectionContext context_) {
    // The providers are only resolved with get() inside isDetailedLoggingEnabled, so the
    // diagnostics state and preference are read at each logging call, not at construction.
    mDebugFlags = InjectorRegistry.getProvider(BindingIds.BindingKeys.DIAGNOSTICS_MODE_STATE, mContext);
    mPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, mContext);
    mContext = new InjectionContext(0, context_);
  }

  public static final IntentLogger initInstance(
      InjectionContext injectionContext,
      Object o) {
    if (instance == null) {
      synchronized (IntentLogger.class) {
        // If no pooled context is obtained, nothing is built and the current instance, which may
        // still be null, is returned.
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = injectionContext.getScopedInjector();
            try {
              // The scope is exited in a finally block so a failing constructor does not leave the
              // injector in the scoped state; the pooled context is released after that in the
              // outer finally.
              InjectorRegistry.enterScope(scopedContext);
              instance = new IntentLogger(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  private boolean isDetailedLoggingEnabled() {
    // Detailed output is on when diagnostics mode is enabled or the preference flag is true; a
    // missing preference counts as false.
    return mDebugFlags.get().isEnabled() ||
        mPreferences.get().getBoolean("/preloads/debug/intent/detailed", false);
  }

  private void logIntentAt(int level, String tag, Intent intent, String msg, Object... args) {
    // Returning before formatting skips building the message, and reading preferences, for levels
    // that would be dropped anyway.
    if (!DebugLogger.isLoggable(level)) {
      return;
    }
    if (intent == null) {
      DebugLogger.log(level, tag, StringUtils.format(msg, args) + ": <null intent>");
      return;
    }

    if (isDetailedLoggingEnabled()) {
      DebugLogger.log(level, tag, StringUtils.format(msg, args) + ". " + "Intent: ");
      logIntentDetails(level, tag, "  ", intent);
    } else {
      DebugLogger.log(level, tag, StringUtils.format(msg, args) + ": " + intent);
    }
  }

  /**
   * intent must be non-null here; only logIntentAt checks for null, while nested intents from
   * bundles arrive already matched by instanceof.
   */
  public static void logIntentDetails(int level, String tag, String indent, Intent intent) {
    if (!DebugLogger.isLoggable(level)) {
      return;
    }
    if (intent.getPackage() != null) {
      DebugLogger.log(level, tag, indent + "package: " + intent.getPackage());
    }
    if (intent.getComponent() != null) {
      ComponentName cn = intent.getComponent();
      DebugLogger.log(level, tag, indent + "component:");
      DebugLogger.log(level, tag, indent + "  package: " + cn.getPackageName());
      DebugLogger.log(level, tag, indent + "  class:   " + cn.getClassName());
    }
    DebugLogger.log(level, tag, indent + "action: " + intent.getAction());
    if (intent.getCategories() != null) {
      DebugLogger.log(level, tag, indent + "categories:");
      // Categories are copied and sorted so the output order is stable whatever the set's
      // iteration order.
      List<String> categories = new ArrayList<>(intent.getCategories());
      Collections.sort(categories);
      for (String category : categories) {
        DebugLogger.log(level, tag, indent + "  " + category);
      }
    }
    if (intent.getData() != null) {
      DebugLogger.log(level, tag, indent + "data: " + intent.getData());
    }
    if (intent.getType() != null) {
      DebugLogger.log(level, tag, indent + "type: " + intent.getType());
    }
    if (intent.getFlags() != 0) {
      // The raw value is printed in hex first, then one line per distinct constant value found by
      // describeFlags.
      DebugLogger.log(level, tag, indent + "flags: " + Integer.toHexString(intent.getFlags()));
      for (String flag : describeFlags(intent.getFlags())) {
        DebugLogger.log(level, tag, indent + "  " + flag);
      }
    }
    if (intent.getExtras() != null) {
      DebugLogger.log(level, tag, indent + "extras:");
      logBundleDetails(level, tag, indent + "  ", intent.getExtras());
    }
  }

  public void logIntentVerbose(String tag, Intent intent, String msg, Object... args) {
    logIntentAt(Log.VERBOSE, tag, intent, msg, args);
  }

  public void logIntent(String tag, Intent intent, String msg, Object... args) {
    logIntentAt(Log.DEBUG, tag, intent, msg, args);
  }

  public static void logBundleDetails(
      int logLevel,
      String tag,
      String indent,
      Bundle bundle) {
    if (!DebugLogger.isLoggable(logLevel)) {
      return;
    }
    if (bundle == null) {
      DebugLogger.log(logLevel, tag, indent + "<empty>");
      return;
    }

    // Keys are sorted so extras print in a stable alphabetical order.
    List<String> keys = new ArrayList<>(bundle.keySet());
    Collections.sort(keys);

    for (String key : keys) {
      Object value = bundle.get(key);
      // Arrays go through Arrays.toString with their element type named, because an array's own
      // toString shows no contents; for example key "ids" holding int[]{1, 2} with indent "  "
      // prints "  ids=<int[]> [1, 2]".
      if (value instanceof char[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<char[]> %s", indent, key, Arrays.toString((char[]) value)));
      } else if (value instanceof byte[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<byte[]> %s", indent, key, Arrays.toString((byte[]) value)));
      } else if (value instanceof short[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<short[]> %s", indent, key, Arrays.toString((short[]) value)));
      } else if (value instanceof int[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<int[]> %s", indent, key, Arrays.toString((int[]) value)));
      } else if (value instanceof long[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<long[]> %s", indent, key, Arrays.toString((long[]) value)));
      } else if (value instanceof String[]) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<String[]> %s", indent, key, Arrays.toString((String[]) value)));
      } else if (value instanceof List) {
        DebugLogger.log(logLevel, tag, StringUtils.format(
            "%s%s=<List> %s", indent, key, value.toString()));
      } else if (value instanceof Bundle) {
        // Nested bundles and intents get a header line and are then printed recursively two spaces
        // deeper.
        DebugLogger.log(logLevel, tag, StringUtils.format("%s%s: (bundle)", indent, key));
        logBundleDetails(logLevel, tag, indent + "  ", (Bundle) value);
      } else if (value instanceof Intent) {
        DebugLogger.log(logLevel, tag, StringUtils.format("%s%s: (intent)", indent, key));
        logIntentDetails(logLevel, tag, indent + "  ", (Intent) value);
      } else {
        DebugLogger.log(logLevel, tag, StringUtils.format("%s%s=%s", indent, key, value));
      }
    }
  }

  /** Names of the Intent.FLAG_* constants set in the given flags, grouped by value. */
  private static List<String> describeFlags(int flags) {
    // Scans the Intent class by reflection for static final int fields named FLAG_ and collects
    // those sharing any bit with flags. A constant with several bits is listed even if only one of
    // its bits is set.
    Field[] fields = Intent.class.getDeclaredFields();
    if (fields == null) {
      return Collections.emptyList();
    }
    TreeMultimap<Integer, String> flagsMultiMap = TreeMultimap.create();

    for (Field field : fields) {
      if (Modifier.isFinal(field.getModifiers()) &&
          Modifier.isStatic(field.getModifiers()) &&
          field.getName().startsWith("FLAG_") &&
          field.getType() == int.class) {
        try {
          // If setAccessible fails the read is still tried, and an IllegalAccessException from it
          // only skips that field.
          field.setAccessible(true);
        } catch (Throwable t) {
          // Ignore
        }
        int value;
        try {
          value = field.getInt(null);
          if ((flags & value) != 0) {
            // The multimap is keyed by value, so constants with the same value share one key; keys
            // iterate in ascending Integer order and names within a key are sorted.
            flagsMultiMap.put(value, field.getName());
          }
        } catch (IllegalAccessException e) {
          // Ignore
        }
      }
    }

    List<String> rv = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    // Each key becomes one line, such as "0x4: A, B" when constants A and B both equal 4 and that
    // bit is set; firstItem turns true after the first name, so only later names get a leading
    // comma.
    for (int flag : flagsMultiMap.keySet()) {
      builder.setLength(0);
      builder.append("0x");
      builder.append(Integer.toHexString(flag));
      builder.append(": ");
      boolean firstItem = false;
      for (String name : flagsMultiMap.get(flag)) {
        if (firstItem) {
          builder.append(", ");
        } else {
          firstItem = true;
        }
        builder.append(name);
      }
      rv.add(builder.toString());
    }
    return rv;
  }

  private InjectionContext mContext;

  private final Provider<SharedPreferences> mPreferences;

  private final Provider<DiagnosticsModeState> mDebugFlags;

  /**
   * Volatile so a thread that reads a non-null instance outside the lock sees it fully
   * constructed.
   */
  private static volatile IntentLogger instance = null;
}
