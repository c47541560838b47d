// Stand-in for the maker's native crash reporting library (breakpad).
package com.facebook.breakpad;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Native crash capture. The stand-in has no native handler: it keeps the custom data that would
 * go into native crash reports and tracks whether it was started.
 */
public class BreakpadManager {

  private static final Map<String, String> sCustomData = new HashMap<>();
  private static boolean sActive;
  private static boolean sJvmStreamEnabled;

  public static synchronized void start(Context context) {
    sActive = true;
  }

  public static synchronized boolean isActive() {
    return sActive;
  }

  public static synchronized void setJvmStreamEnabled(boolean enabled) {
    sJvmStreamEnabled = enabled;
  }

  /** Ends the process the way a native crash would. */
  public static void crashThisProcess() {
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Nullable
  public static synchronized String getCustomData(String key) {
    return sCustomData.get(key);
  }

  public static synchronized void removeCustomData(String key) {
    sCustomData.remove(key);
  }

  public static synchronized void setCustomData(String key, String value, Object... args) {
    sCustomData.put(
        key, args == null || args.length == 0 ? value : String.format(Locale.US, value, args));
  }

  public static synchronized Map<String, String> getCustomDataSnapshot() {
    return new HashMap<>(sCustomData);
  }

  public static synchronized boolean containsKey(String key) {
    return sCustomData.containsKey(key);
  }
}
