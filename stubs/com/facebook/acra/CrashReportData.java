// Stand-in for the maker's crash reporting library (acra): a crash report's fields.
package com.facebook.acra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

import javax.annotation.Nullable;

/** The fields of one crash report, by name; can be stored to and loaded from a file. */
public class CrashReportData extends TreeMap<String, String> {

  /** Writes the fields in java.util.Properties format. */
  public void store(OutputStream out, @Nullable String comments) throws IOException {
    Properties properties = new Properties();
    properties.putAll(this);
    properties.store(out, comments);
  }

  /** Reads fields written by {@link #store}. */
  public void load(InputStream in) throws IOException {
    Properties properties = new Properties();
    properties.load(in);
    for (String name : properties.stringPropertyNames()) {
      put(name, properties.getProperty(name));
    }
  }
}
