/*
 * Carries the chosen flow to an executor thread and calls startFlowNotifications there. That call
 * must run off the main thread because it removes and creates store records.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class InstallFlowTask implements Runnable {
  final NotifTestFragment fragment;
  final UpdateInfoContract.Flow flow;

  InstallFlowTask(NotifTestFragment fragment, UpdateInfoContract.Flow flow) {
    this.fragment = fragment;
    this.flow = flow;
  }

  @Override
  public void run() {
    fragment.startFlowNotifications(flow);
  }
}
