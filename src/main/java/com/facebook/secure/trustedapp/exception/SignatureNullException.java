/*
 * Unchecked SecurityException subclass that holds nothing but an optional message and needs no
 * throws declaration.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SignatureNullException extends SecurityException {

  public SignatureNullException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public SignatureNullException(String message) {
    super(message);
  }
}
