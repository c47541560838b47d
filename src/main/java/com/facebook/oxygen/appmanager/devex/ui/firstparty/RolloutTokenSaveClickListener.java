/*
 * Saves the rollout token typed into the edit field. It stores the token on the shared settings
 * object and then calls saveChanges to persist and reload it.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class RolloutTokenSaveClickListener implements View.OnClickListener {
  final FirstPartySettingsFragment fragment;

  RolloutTokenSaveClickListener(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    final String rolloutToken = fragment.rolloutTokenEdit.getText().toString();
    // Empty text is stored as null, so clearing the field removes the token instead of saving an
    // empty string.
    fragment.settings.setRolloutToken(rolloutToken.isEmpty() ? null : rolloutToken);
    fragment.saveChanges();
  }
}
