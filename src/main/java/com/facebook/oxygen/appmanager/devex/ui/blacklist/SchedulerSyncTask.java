/*
 * Background job that asks the update scheduler to sync gatekeeper values first and QE values
 * second.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

class SchedulerSyncTask implements Runnable {

  final BlacklistFragment fragment;

  SchedulerSyncTask(BlacklistFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    this.fragment.schedulerProvider.get().syncGatekeeper();
    this.fragment.schedulerProvider.get().syncQe();
  }
}
