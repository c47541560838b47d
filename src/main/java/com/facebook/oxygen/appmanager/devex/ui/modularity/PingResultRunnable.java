/*
 * Runnable that reports the outcome of a ping or a session-state lookup in the result view of the
 * listener's fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.preloads.platform.common.util.text.StringUtils;

class PingResultRunnable implements Runnable {

  final ModularityFragment.ModuleStateListener listener;
  final long sessionId;
  final Throwable error;

  PingResultRunnable(
      ModularityFragment.ModuleStateListener listener, long sessionId, Throwable error) {
    this.listener = listener;
    this.sessionId = sessionId;
    this.error = error;
  }

  /**
   * Any session id other than the ping marker is shown as a failure, with the id and the throwable
   * written into the message through StringUtils.format.
   */
  @Override
  public void run() {
    // A session id of 123456789 marks a ping reply.
    listener.fragment.changeListenerResultView.setText(
        sessionId == 123456789L
            ? "Ping received successfully"
            : StringUtils.format(
                "Failed fetching session %d state\nThrowable = %s", sessionId, error));
  }
}
