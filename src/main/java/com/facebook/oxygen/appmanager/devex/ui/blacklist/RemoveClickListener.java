/*
 * Per-row click handler bound in getView. It holds the entry shown in that row and asks the
 * adapter to remove it on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import android.view.View;

import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;

class RemoveClickListener implements View.OnClickListener {

  final BlacklistEntry item;
  final BlacklistFragment.BlacklistAdapter adapter;

  RemoveClickListener(BlacklistFragment.BlacklistAdapter adapter, BlacklistEntry item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override
  public void onClick(View v) {
    this.adapter.removeItem(this.item);
  }
}
