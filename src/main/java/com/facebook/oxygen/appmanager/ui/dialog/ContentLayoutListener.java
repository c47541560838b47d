/*
 * Layout listener that asks an InstallDownloadDialog to recompute the check box alignment after
 * every layout pass, because line counts depend on the finished layout.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class ContentLayoutListener implements View.OnLayoutChangeListener {
  private final InstallDownloadDialog dialog;

  ContentLayoutListener(InstallDownloadDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    dialog.updateCheckBoxGravity();
  }
}
