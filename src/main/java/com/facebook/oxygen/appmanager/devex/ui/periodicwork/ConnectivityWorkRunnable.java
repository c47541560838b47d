/*
 * Runs the task of a "ConnectivityBound" row on the executor that runWork hands it to; the cast
 * holds because loadItems builds those rows from PeriodicWorkConnectivityTask instances.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkConnectivityTask;

class ConnectivityWorkRunnable implements Runnable {
  final PeriodicWorkListFragment fragment;
  final PeriodicWorkListFragment.PeriodicWorkItem item;

  ConnectivityWorkRunnable(PeriodicWorkListFragment fragment, PeriodicWorkListFragment.PeriodicWorkItem item) {
    this.fragment = fragment;
    this.item = item;
  }

  @Override
  public void run() {
    ((PeriodicWorkConnectivityTask) item.work).run();
  }
}
