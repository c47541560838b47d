/*
 * Thread body that runs the fragment's test loop with the running flag read when the thread
 * begins.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

class StartTestsRunnable implements Runnable {

  final NetworkTestFragment fragment;

  StartTestsRunnable(NetworkTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.runTestLoop(fragment.running);
  }
}
