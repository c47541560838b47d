/*
 * Handler for the REMOVE button. It deletes the preference for its key, then has the fragment
 * refresh its filtered list so the row disappears.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.content.DialogInterface;

class RemoveConfirmListener implements DialogInterface.OnClickListener {
  final PreferenceListFragment owner;
  final String key;

  RemoveConfirmListener(PreferenceListFragment owner, String key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.removePreference(key);
    // Runs after the removal so the refreshed list is built without the deleted key.
    owner.refreshFilter();
  }
}
