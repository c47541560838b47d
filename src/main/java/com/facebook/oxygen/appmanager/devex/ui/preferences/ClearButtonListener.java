/*
 * Click handler for a row's clear button. It passes the entry's key to the owning fragment, which
 * asks for confirmation before removing that preference.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.view.View;

import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment.PreferenceEntry;

class ClearButtonListener implements View.OnClickListener {
  final PreferenceListFragment owner;
  final PreferenceEntry entry;

  ClearButtonListener(PreferenceListFragment owner, PreferenceEntry entry) {
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public void onClick(View v) {
    owner.showRemoveDialog(entry.key);
  }
}
