/*
 * Dialog button handler that copies the bound entry's key to the system clipboard through the
 * owning fragment. The fragment also shows a short confirmation toast.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.content.DialogInterface;

import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment.PreferenceEntry;

class CopyKeyListener implements DialogInterface.OnClickListener {
  final PreferenceListFragment owner;
  final PreferenceEntry entry;

  CopyKeyListener(PreferenceListFragment owner, PreferenceEntry entry) {
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The clip is labelled "key_clip", and its text is the raw preference key.
    owner.copyToClipboard("key_clip", entry.key);
  }
}
