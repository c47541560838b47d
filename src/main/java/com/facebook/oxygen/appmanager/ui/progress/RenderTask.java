/*
 * Runnable that calls the tracker's render with its source label, so a render can be posted to an
 * executor.
 */
package com.facebook.oxygen.appmanager.ui.progress;

class RenderTask implements Runnable {
  final SingleUpdateProgressTracker tracker;
  final String source;

  RenderTask(SingleUpdateProgressTracker tracker, String source) {
    this.tracker = tracker;
    this.source = source;
  }

  @Override
  public void run() {
    tracker.render(source);
  }
}
