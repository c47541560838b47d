// Stand-in for the maker's crash reporting library (acra): setup.
package com.facebook.acra;

import android.content.Context;

/** Setup calls for the crash reporter. */
public class ACRA {

  /**
   * Tells the reporter that native libraries may now be loaded. Native crash capture is not
   * part of this stand-in, so there is nothing to load.
   */
  public static void safeToLoadNativeLibraries(Context context) {
  }
}
