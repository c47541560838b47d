/*
 * Clickable link in the restricted-mode banner that asks the restricted mode controller to leave
 * restricted mode on behalf of the user.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

class ExitRestrictedModeSpan extends ClickableSpan {
  final RestrictedModeBanner controller;

  ExitRestrictedModeSpan(RestrictedModeBanner controller) {
    this.controller = controller;
  }

  @Override
  public void onClick(View widget) {
    // Passes USER_INTENT plus two descriptive strings, and leaves any banner change to the
    // restricted-mode change callback.
    controller
        .restrictedModeController
        .get()
        .exitUnrestricted(
            UnrestrictedExitMode.USER_INTENT, "overlay-banner", "leave restricted mode");
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setColor(ds.linkColor);
  }
}
