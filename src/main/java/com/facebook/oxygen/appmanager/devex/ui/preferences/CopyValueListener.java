/*
 * Dialog button handler that copies the bound entry's value text to the system clipboard through
 * the owning fragment. The fragment also shows a confirmation toast.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.content.DialogInterface;

import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment.PreferenceEntry;

class CopyValueListener implements DialogInterface.OnClickListener {
  final PreferenceListFragment owner;
  final PreferenceEntry entry;

  CopyValueListener(PreferenceListFragment owner, PreferenceEntry entry) {
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The copied text is the toString form built in loadItems, so non-string values are copied as
    // that text.
    owner.copyToClipboard("value_label", entry.value);
  }
}
