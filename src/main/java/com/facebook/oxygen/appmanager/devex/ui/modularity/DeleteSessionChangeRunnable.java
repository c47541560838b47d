/*
 * Runnable that overwrites the fragment's change-listener result view with a report of a module
 * delete session's state. The report is the state's toString under a fixed header line, reached
 * through the listener's fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState;

class DeleteSessionChangeRunnable implements Runnable {

  final ModularityFragment.ModuleStateListener listener;
  final ModuleDeleteSessionState state;

  DeleteSessionChangeRunnable(
      ModularityFragment.ModuleStateListener listener, ModuleDeleteSessionState state) {
    this.listener = listener;
    this.state = state;
  }

  @Override
  public void run() {
    listener.fragment.changeListenerResultView.setText(
        "Detected change in delete session:\n" + state.toString());
  }
}
