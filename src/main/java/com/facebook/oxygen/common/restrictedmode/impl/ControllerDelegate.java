/*
 * Adapts the controller to the delegate interface of RestrictedModeState, so state checks and
 * restricted-event logs go to the controller's cached state. The Context arguments are ignored
 * here.
 */
package com.facebook.oxygen.common.restrictedmode.impl;

import android.content.Context;

import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;

class ControllerDelegate implements RestrictedModeState.RestrictedModeDelegate {
  final RestrictedModeControllerImpl owner;
  final RestrictedModeControllerImpl controller;

  ControllerDelegate(RestrictedModeControllerImpl owner, RestrictedModeControllerImpl controller) {
    this.owner = owner;
    this.controller = controller;
  }

  @Override
  public boolean isRestricted(Context appContext) {
    return controller.isRestricted();
  }

  @Override
  public void logRestricted(Context appContext, String component, String reason) {
    controller.reportRestrictedEvent(component, reason);
  }
}
