package com.facebook.oxygen.common.restrictedmode;

/** Listener for restricted mode state changing (including remaining the same). */
public interface RestrictedModeChangeListener {

  /** Invoked with the controller and the kind of change that happened. */
  void onRestrictedModeChanged(
      RestrictedModeController controller, RestrictedModeChangeType changeType);
}
