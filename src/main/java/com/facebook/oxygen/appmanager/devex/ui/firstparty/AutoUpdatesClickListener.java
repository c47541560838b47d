/*
 * Copies the auto-update checkbox state into the fragment's shared settings object, then calls
 * saveChanges to persist it.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class AutoUpdatesClickListener implements View.OnClickListener {
  final FirstPartySettingsFragment fragment;

  AutoUpdatesClickListener(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    // Writing the field must happen before saveChanges, because the save task reads this same
    // settings object.
    fragment.settings.setAutoUpdatesEnabled(fragment.autoUpdatesCheckBox.isChecked());
    fragment.saveChanges();
  }
}
