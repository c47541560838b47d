package com.facebook.crudolib.appstrictmode;

import javax.annotation.Nullable;

/**
* Use this class to report a StrictMode violation.
*/
public final class AppStrictMode {

  /**
  * Forwards the violation to {@link StrictModeReporter}.
  */
  public static void report(int detectFlags, String format, @Nullable Throwable throwable) {
    // Arguments pass through unchanged, and a null throwable is allowed by this signature.
    StrictModeReporter.report(detectFlags, format, throwable);
  }
}
