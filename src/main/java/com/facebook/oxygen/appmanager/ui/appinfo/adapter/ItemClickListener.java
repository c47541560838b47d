/*
 * Click handler for one list row: it turns the clicked view into an index into the adapter's items
 * and forwards that item's package name to the adapter's listeners.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

class ItemClickListener implements View.OnClickListener {
  final AppInfoListAdapter adapter;
  final ViewGroup group;

  ItemClickListener(AppInfoListAdapter adapter, ViewGroup group) {
    this.adapter = adapter;
    this.group = group;
  }

  @Override
  public void onClick(View v) {
    // Position of the clicked view in the adapter data, not among the visible children.
    final int index = (group instanceof RecyclerView)
        ? ((RecyclerView) group).getChildAdapterPosition(v)
        : group.indexOfChild(v);
    // Ignores clicks with no adapter position (getChildAdapterPosition returns -1) and indexes
    // past the current items.
    if (index < 0 || index >= adapter.items.size()) {
      return;
    }
    final AppInfoListAdapter.PackageItem item = adapter.items.get(index);
    adapter.notifyPackageSelected(item.packageName);
  }
}
