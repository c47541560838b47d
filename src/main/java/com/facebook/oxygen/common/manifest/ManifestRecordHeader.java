/*
 * Mutable holder of two shorts and an int. Set overwrites all three together, so one instance can
 * be refilled and reused.
 */
package com.facebook.oxygen.common.manifest;

class ManifestRecordHeader implements ShortSource {
  private short firstShort;
  private short secondShort;
  private int intValue;

  public void set(short firstShort, short secondShort, int intValue) {
    this.firstShort = firstShort;
    this.secondShort = secondShort;
    this.intValue = intValue;
  }

  public short getFirstShort() {
    return firstShort;
  }

  @Override
  public short getSecondShort() {
    return secondShort;
  }

  public int getIntValue() {
    return intValue;
  }
}
