package com.facebook.oxygen.common.restrictedmode;

import com.facebook.infer.annotation.Nullsafe;

/** How the restricted mode was left. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum UnrestrictedExitMode {
  /** Unknown exit mode. */
  UNKNOWN,

  /** Automatic exit, not as a result of user action. */
  AUTOMATIC,

  /** User intent exit, restricted mode was left as a result of a user-initiated action. */
  USER_INTENT,
}
