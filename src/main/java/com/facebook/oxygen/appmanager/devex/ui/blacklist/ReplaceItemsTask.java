/*
 * Runs on the UI executor and replaces the adapter's entries in place with a new list, then
 * notifies the ListView to redraw.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import java.util.List;

class ReplaceItemsTask implements Runnable {

  final BlacklistFragment.BlacklistAdapter adapter;
  final List items;

  ReplaceItemsTask(BlacklistFragment.BlacklistAdapter adapter, List items) {

    this.adapter = adapter;
    this.items = items;
  }

  @Override
  public void run() {

    adapter.items.clear();
    adapter.items.addAll(this.items);
    adapter.notifyDataSetChanged();
  }
}
