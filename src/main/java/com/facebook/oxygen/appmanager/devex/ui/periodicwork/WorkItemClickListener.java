/*
 * Forwards a click on a row's run button to the fragment's runWork for the item that row was last
 * bound to.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

import android.view.View;

class WorkItemClickListener implements View.OnClickListener {
  final PeriodicWorkListFragment fragment;
  final PeriodicWorkListFragment.PeriodicWorkItem item;

  WorkItemClickListener(PeriodicWorkListFragment fragment, PeriodicWorkListFragment.PeriodicWorkItem item) {
    this.fragment = fragment;
    this.item = item;
  }

  @Override
  public void onClick(View v) {
    fragment.runWork(item);
  }
}
