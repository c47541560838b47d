package com.facebook.oxygen.common.database;

/** Guards against database access from a UI thread. */
public interface DatabaseThreadGuard {
  /** Checks that the caller is not on a UI thread. */
  void assertNotOnUiThread();
}
