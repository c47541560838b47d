/*
 * Picks one version-specific implementation once, at class initialization, by testing the device's
 * SDK level from newest threshold down.
 */
package com.facebook.stetho.inspector.database;

import android.os.Build;

/**
 * Provides version compatible APIs for SQLite.
 */
public abstract class SQLiteDatabaseCompat {
  private static SQLiteDatabaseCompat instance;

  static {
    // Newest check comes first because Jelly Bean devices also pass the Honeycomb test.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      instance = new JellyBeanSQLiteDatabaseCompat();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      instance = new HoneycombSQLiteDatabaseCompat();
    } else {
      instance = new LegacySQLiteDatabaseCompat();
    }
  }
}
