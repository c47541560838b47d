/*
 * Runnable that copies the fragment's results into its adapter while holding the fragment's
 * monitor, the same lock that the synchronized record methods use.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

class RefreshResultsRunnable implements Runnable {

  final NetworkTestFragment fragment;

  RefreshResultsRunnable(NetworkTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    synchronized (fragment) {
      fragment.adapter.setItems(fragment.results);
    }
  }
}
