// Stand-in for the maker's common util library: yes/no/unset.
package com.facebook.common.util;

import javax.annotation.Nullable;

/** A boolean that may also be unset. */
public enum TriState {
  YES,
  NO,
  UNSET;

  public static TriState valueOf(@Nullable Boolean value) {
    return value == null ? UNSET : value ? YES : NO;
  }

  public boolean isSet() {
    return this != UNSET;
  }

  public boolean asBoolean() {
    if (this == UNSET) {
      throw new IllegalStateException("No boolean equivalent for UNSET");
    }
    return this == YES;
  }

  public boolean asBoolean(boolean defaultValue) {
    return this == UNSET ? defaultValue : this == YES;
  }
}
