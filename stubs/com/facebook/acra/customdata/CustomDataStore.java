// Stand-in for the maker's crash reporting library (acra): custom report data.
package com.facebook.acra.customdata;

import java.util.Map;

import javax.annotation.Nullable;

/** Holds the custom fields added to crash reports. */
public interface CustomDataStore {

  @Nullable
  String getCustomData(String key);

  void removeCustomData(String key);

  /** Sets {@code key} to {@code value}, formatted with {@code args} when there are any. */
  void setCustomData(String key, String value, Object... args);

  Map<String, String> getSnapshot();

  boolean containsKey(String key);
}
