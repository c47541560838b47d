/*
 * Holds one target state and, on the executor thread, calls applyUpdateState. Every tracked record
 * is thus moved to that state off the main thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class StateSetterTask implements Runnable {
  final NotifTestFragment fragment;
  final UpdateInfoContract.UpdateState state;

  StateSetterTask(NotifTestFragment fragment, UpdateInfoContract.UpdateState state) {
    this.fragment = fragment;
    this.state = state;
  }

  @Override
  public void run() {
    fragment.applyUpdateState(state);
  }
}
