/*
 * Unchecked SecurityException subclass whose two-string constructor builds one fixed message
 * format from an expected and an actual name.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class PackageInfoMisMatchException extends SecurityException {

  public PackageInfoMisMatchException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public PackageInfoMisMatchException(String message) {
    super(message);
  }

  /**
   * Example: expected "a.b", was "c.d" gives "Package name mismatch: expected=a.b, was=c.d"; a
   * null argument is printed as null.
   */
  public PackageInfoMisMatchException(String expected, String was) {
    this("Package name mismatch: expected=" + expected + ", was=" + was);
  }
}
