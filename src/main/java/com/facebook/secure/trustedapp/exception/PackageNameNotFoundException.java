/*
 * Unchecked SecurityException subclass, so throwing it needs no throws clause; its constructors
 * differ only in whether a message is set.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class PackageNameNotFoundException extends SecurityException {

  public PackageNameNotFoundException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public PackageNameNotFoundException(String message) {
    super(message);
  }
}
