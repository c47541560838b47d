package com.facebook.oxygen.common.restrictedmode;

import com.facebook.infer.annotation.Nullsafe;

/** Exception for actions that are not allowed in restricted mode. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class RestrictedModeException extends Exception {

  /**
   * No message; use the String form to name the refused action.
   */
  public RestrictedModeException() {
    super();
  }

  public RestrictedModeException(final String message) {
    super(message);
  }
}
