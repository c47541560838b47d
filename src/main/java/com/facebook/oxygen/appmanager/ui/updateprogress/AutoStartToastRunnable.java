/*
 * Runnable that UpdateProgressFragment posts with a delay to its handler; when run, it asks the
 * owning fragment to show the auto-start toast.
 */
package com.facebook.oxygen.appmanager.ui.updateprogress;

class AutoStartToastRunnable implements Runnable {
  final UpdateProgressFragment owner;

  AutoStartToastRunnable(UpdateProgressFragment owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.showAutoStartToast();
  }
}
