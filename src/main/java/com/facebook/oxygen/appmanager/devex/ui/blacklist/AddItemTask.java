/*
 * Background job queued by AddItemDialog.submit. It stores the entry through the fragment's
 * BlacklistManager, then calls reloadBlacklist so the list is rebuilt from storage.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;

class AddItemTask implements Runnable {

  final BlacklistFragment.AddItemDialog dialog;
  final BlacklistEntry item;

  AddItemTask(BlacklistFragment.AddItemDialog dialog, BlacklistEntry item) {
    this.dialog = dialog;
    this.item = item;
  }

  @Override
  public void run() {
    this.dialog.fragment.blacklistProvider.get().add(this.item);
    this.dialog.fragment.reloadBlacklist();
  }
}
