/*
 * Background job that reads every blacklist entry from the fragment's BlacklistManager and passes
 * the list to the adapter's replaceItems. That method moves the swap onto the UI executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;
import com.google.common.collect.ImmutableList;

class LoadItemsTask implements Runnable {

  final BlacklistFragment.BlacklistAdapter adapter;

  LoadItemsTask(BlacklistFragment.BlacklistAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void run() {
    ImmutableList<BlacklistEntry> items = this.adapter.fragment.blacklistProvider.get()
                                                 .getAll();
    adapter.replaceItems(items);
  }
}
