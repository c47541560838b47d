/*
 * Unchecked error type: extending SecurityException lets it travel up the stack without throws
 * clauses, with an optional message.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ApplicationInfoNotFoundException extends SecurityException {

  /**
   * Leaves the message null, so getMessage returns null.
   */
  public ApplicationInfoNotFoundException() {
    super();
  }

  @SuppressWarnings("nullsafe:legacy")
  public ApplicationInfoNotFoundException(String message) {
    super(message);
  }
}
