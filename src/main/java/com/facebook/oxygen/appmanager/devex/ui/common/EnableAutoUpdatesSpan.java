/*
 * Clickable link in the auto-updates-disabled banner that turns auto updates back on through
 * shared preferences.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class EnableAutoUpdatesSpan extends ClickableSpan {
  final RestrictedModeBanner controller;

  EnableAutoUpdatesSpan(RestrictedModeBanner controller) {
    this.controller = controller;
  }

  @Override
  public void onClick(View widget) {
    // apply writes asynchronously. The key is listed in RestrictedModeBanner.getWatchedKeys, so a
    // change notification leads to a banner refresh.
    controller.sharedPreferences.get().edit().putBoolean("/oxygen/app_manager/debug/enable_autoupdate", true).apply();
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    // Not calling super drops ClickableSpan's default underline and keeps only the link color.
    ds.setColor(ds.linkColor);
  }
}
