/*
 * Runs the task of a "BatteryBound" row on the executor that runWork hands it to; the cast holds
 * because loadItems builds those rows from PeriodicWorkTask instances.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

class BatteryWorkRunnable implements Runnable {
  final PeriodicWorkListFragment fragment;
  final PeriodicWorkListFragment.PeriodicWorkItem item;

  BatteryWorkRunnable(PeriodicWorkListFragment fragment, PeriodicWorkListFragment.PeriodicWorkItem item) {
    this.fragment = fragment;
    this.item = item;
  }

  @Override
  public void run() {
    ((PeriodicWorkTask) item.work).run();
  }
}
