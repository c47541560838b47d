/*
 * Runnable that overwrites the fragment's change-listener result view with a report of a module
 * install session's state. The report is the state's toString under a fixed header line, reached
 * through the listener's fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState;

class InstallSessionChangeRunnable implements Runnable {

  final ModularityFragment.ModuleStateListener listener;
  final ModuleInstallSessionState state;

  InstallSessionChangeRunnable(
      ModularityFragment.ModuleStateListener listener, ModuleInstallSessionState state) {
    this.listener = listener;
    this.state = state;
  }

  @Override
  public void run() {
    listener.fragment.changeListenerResultView.setText(
        "Detected change in install session:\n" + state.toString());
  }
}
