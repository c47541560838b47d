/*
 * Immutable holder for two strings, read through getFirst and getSecond, with no equality or
 * hashing of its own.
 */
package com.facebook.oxygen.appmanager.sso;

public class StringPair {
  private final String first;
  private final String second;

  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }
}
