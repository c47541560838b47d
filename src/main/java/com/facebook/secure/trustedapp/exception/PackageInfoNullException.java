/*
 * Unchecked SecurityException subclass with no state beyond its message, which is optional and
 * null when the no-arg constructor is used.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class PackageInfoNullException extends SecurityException {

  public PackageInfoNullException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public PackageInfoNullException(String message) {
    super(message);
  }
}
