/*
 * Callback that receives a toggle's new checked state.
 */
package com.facebook.oxygen.appmanager.ui.dialog.listener;

public interface ToggleListener {
  void onToggled(boolean checked);
}
