/*
 * Runnable that clears the tracker's pending-sync flag under its lock and then runs a download
 * sync.
 */
package com.facebook.oxygen.appmanager.ui.progress;

class SyncDownloadsTask implements Runnable {
  final SingleUpdateProgressTracker tracker;
  final String source;

  SyncDownloadsTask(SingleUpdateProgressTracker tracker, String source) {
    this.tracker = tracker;
    this.source = source;
  }

  @Override
  public void run() {
    // The flag is cleared before syncing, so a change during the sync can schedule a new one.
    synchronized (tracker.lock) {
      tracker.syncScheduled = false;
    }

    tracker.syncDownloads(source);
  }
}
