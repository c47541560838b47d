/*
 * Clickable span for the enable dialog's store link. On tap it builds an intent for the package
 * and hands it to the fragment, which launches it and then finishes the activity.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.facebook.oxygen.preloads.integration.redirect.PreloadRedirectUtil;

class PlayStoreLinkSpan extends ClickableSpan {

  private final InstallEnableDialogFragment dialog;
  private final String packageName;

  PlayStoreLinkSpan(InstallEnableDialogFragment dialog, String packageName) {
    this.dialog = dialog;
    this.packageName = packageName;
  }

  @Override
  public void onClick(View widget) {
    Intent newIntent;

    // PreloadRedirectUtil chooses between a redirect and a fallback intent for this context. Both
    // are tagged with the same source string.
    if (PreloadRedirectUtil.isRedirectEnabled(dialog.getContext())) {
      newIntent = PreloadRedirectUtil.createRedirectIntent(packageName, "enable_dialog");
    } else {
      newIntent = PreloadRedirectUtil.createFallbackIntent(packageName, "enable_dialog");
    }

    // launchIntent ignores a null intent and a detached fragment.
    dialog.launchIntent(newIntent);
  }
}
