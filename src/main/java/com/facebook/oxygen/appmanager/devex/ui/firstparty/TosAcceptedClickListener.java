/*
 * Copies the terms-accepted checkbox state into the shared settings object, then calls saveChanges
 * to persist it and reload.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class TosAcceptedClickListener implements View.OnClickListener {
  final FirstPartySettingsFragment fragment;

  TosAcceptedClickListener(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.settings.setTosAccepted(fragment.tosAcceptedCheckBox.isChecked());
    fragment.saveChanges();
  }
}
