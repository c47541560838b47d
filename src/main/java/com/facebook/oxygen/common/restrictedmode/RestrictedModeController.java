package com.facebook.oxygen.common.restrictedmode;

/** Controls the restricted mode: checking the current state, entering and leaving the mode. */
public interface RestrictedModeController {
  /** Is the mode currently active? */
  boolean isRestricted();

  /** Is the user allowed to exit the mode currently? */
  boolean isExitAllowed();

  /** Enter the restricted mode. */
  void enterRestrictedMode();

  /** Exit the restricted mode. */
  void exitUnrestricted(UnrestrictedExitMode mode, String id, String info);

  /** Report a restricted mode event. */
  void reportRestrictedEvent(String id, String info);
}
