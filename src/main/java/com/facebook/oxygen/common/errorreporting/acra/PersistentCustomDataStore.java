/*
 * Stores key-value pairs as a java.util.Properties file named acra_custom_data in the app's files
 * directory. Each put loads the whole file, sets one key and rewrites the file.
 */
package com.facebook.oxygen.common.errorreporting.acra;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** Keeps custom crash report fields in a file, so they outlive the process that set them. */
public class PersistentCustomDataStore {
  private final File file;

  /**
   * The second parameter is ignored; only the application context is taken from the injector.
   */
  public static final PersistentCustomDataStore create(InjectionContext injector, Object unused) {
    return new PersistentCustomDataStore(ContextProviders.getApplicationContext(injector));
  }

  public PersistentCustomDataStore(Context context) {
    this.file = new File(context.getFilesDir(), "acra_custom_data");
  }

  /**
   * The lock is per instance only, so two stores on the same file can lose each other's writes. A
   * missing file starts empty, a failed load throws before anything is written, and a repeated key
   * overwrites its old value.
   */
  public synchronized void put(String key, String value) throws IOException {
    Properties data = new Properties();
    if (file.exists()) {
      try (FileInputStream in = new FileInputStream(file)) {
        data.load(in);
      }
    }
    data.setProperty(key, value);
    try (FileOutputStream out = new FileOutputStream(file)) {
      data.store(out, null);
    }
  }
}
