/*
 * Binary kinds, each tied to an integer code.
 */
package com.facebook.oxygen.common.security.data;

public enum BinaryType {
  FULL(1),

  COMPRESSED(3);

  private int mCode;

  private BinaryType(int code) {
    mCode = code;
  }

  /**
   * Linear search over the values; an unmatched code such as 2 returns defaultType.
   */
  public static BinaryType fromEnumInt(int code, BinaryType defaultType) {
    for (BinaryType type : values()) if (type.mCode == code) return type;
    return defaultType;
  }
}
