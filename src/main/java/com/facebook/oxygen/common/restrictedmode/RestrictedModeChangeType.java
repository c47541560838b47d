package com.facebook.oxygen.common.restrictedmode;

import com.facebook.infer.annotation.Nullsafe;

/** Describes ways the restricted mode state can change. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum RestrictedModeChangeType {
  /** Indicates no change to the mode happened. */
  NONE,
  /** The restricted mode has been disabled. */
  MODE_DISABLED,
  /** The restricted mode has been enabled. */
  MODE_ENABLED,
  /** The user has left the restricted mode. */
  LEFT_BY_USER,
}
