/*
 * Checked exception, because it extends Exception directly, so every caller must catch it or
 * declare it.
 */
package com.facebook.secure.trustedapp.exception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class CannotAttachCallerInfoException extends Exception {
  public CannotAttachCallerInfoException() {
    super();
  }

  /**
   * Keeps the given exception as the cause, and getMessage then returns that cause's toString.
   */
  public CannotAttachCallerInfoException(Exception exception) {
    super(exception);
  }
}
