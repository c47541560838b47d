package com.facebook.oxygen.common.restrictedmode;

import android.content.Context;

import com.facebook.debug.log.DebugLogger;

/** Static access to the restricted mode flag through an optional delegate. */
public class RestrictedModeState {
  /** Delegate answering the checks; null until one is set. */
  private static volatile RestrictedModeDelegate delegate = null;

  /** Is the mode active? Without a delegate this is always true. */
  public static boolean isRestricted(Context context) {
    // Read once into a local, so a concurrent setDelegate cannot swap or null it between the check
    // and the call.
    RestrictedModeDelegate delegateNow = delegate;
    if (delegateNow != null) {
      return delegateNow.isRestricted(context);
    } else {
      // With no delegate, every check reports restricted, so callers are denied until a delegate
      // is set.
      return true;
    }
  }

  /** Convenience method to minimize safe guards for logging */
  public static void logRestricted(Context context, String filename, String message) {
    RestrictedModeDelegate delegateNow = delegate;
    if (delegateNow != null) {
      delegateNow.logRestricted(context, filename, message);
    } else {
      DebugLogger.debug("RestrictedModeState", "Restricted: [%s] %s", filename, message);
    }
  }

  /**
   * Passing null brings back the restricted default and debug-only logging.
   */
  public static void setDelegate(RestrictedModeDelegate delegate) {
    RestrictedModeState.delegate = delegate;
  }

  public interface RestrictedModeDelegate {
    boolean isRestricted(Context context);
    void logRestricted(Context context, String filename, String message);
  }
}
