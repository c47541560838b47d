/*
 * Click handler for a row's key/value area. It asks the owning fragment to open the detail dialog
 * for the entry bound when the row was last rendered.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.view.View;

import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment.PreferenceEntry;

class EntryClickListener implements View.OnClickListener {
  final PreferenceListFragment owner;
  final PreferenceEntry entry;

  EntryClickListener(PreferenceListFragment owner, PreferenceEntry entry) {
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public void onClick(View v) {
    owner.showEntryDialog(entry);
  }
}
