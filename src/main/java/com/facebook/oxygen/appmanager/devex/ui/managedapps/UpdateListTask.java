/*
 * Runnable posted to the UI thread that replaces the adapter's rows with freshly loaded entries.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

import java.util.List;

class UpdateListTask implements Runnable {
  final ManagedAppsFragment fragment;
  final List entries;

  UpdateListTask(ManagedAppsFragment fragment, List entries) {
    this.fragment = fragment;
    this.entries = entries;
  }

  @Override
  public void run() {
    // Clearing before addAll makes the list show only the new load, and notifyDataSetChanged then
    // redraws it.
    fragment.adapter.clear();
    fragment.adapter.addAll(entries);
    fragment.adapter.notifyDataSetChanged();
  }
}
