/*
 * Unchecked SecurityException subclass that callers need not declare, built either with no message
 * or with a given one.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MultipleSignatureException extends SecurityException {

  public MultipleSignatureException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public MultipleSignatureException(String message) {
    super(message);
  }
}
