/*
 * Clickable link in the sandbox banner that removes the stored sandbox prefix so requests stop
 * targeting the sandbox.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class ResetSandboxSpan extends ClickableSpan {
  final RestrictedModeBanner controller;

  ResetSandboxSpan(RestrictedModeBanner controller) {
    this.controller = controller;
  }

  @Override
  public void onClick(View widget) {
    // commit writes synchronously. With the key gone, getString falls back to "", and updateBanner
    // then skips the sandbox banner.
    controller.sharedPreferences.get().edit().remove("/http/method/sandbox_prefix").commit();
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setColor(ds.linkColor);
  }
}
