/*
 * Background job that deletes a blacklist entry by its package name and version code only. It then
 * calls reloadBlacklist so the list reflects storage.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;

class RemoveItemTask implements Runnable {

  final BlacklistFragment.BlacklistAdapter adapter;
  final BlacklistEntry item;

  RemoveItemTask(BlacklistFragment.BlacklistAdapter adapter, BlacklistEntry item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override
  public void run() {
    this.adapter.fragment.blacklistProvider.get().remove(this.item.packageName,
        this.item.versionCode);
    this.adapter.fragment.reloadBlacklist();
  }
}
