/*
 * Unchecked SecurityException subclass that only carries an optional message; the no-arg form
 * leaves getMessage returning null.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SignatureNotFoundException extends SecurityException {

  public SignatureNotFoundException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public SignatureNotFoundException(String message) {
    super(message);
  }
}
