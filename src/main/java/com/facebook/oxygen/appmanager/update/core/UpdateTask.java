/*
 * Wraps a call that asks UpdateDownloadManager to move the given update to post-processing if it
 * can, in a Runnable so the check can be handed to an executor or handler.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

class UpdateTask implements Runnable {
    final UpdateDownloadManager manager;

    final UpdateInfo update;

    UpdateTask(
        final UpdateDownloadManager manager, final UpdateInfo update) {
      super();
      this.manager = manager;
      this.update = update;
    }

    @Override
    public void run() {
      this.manager.maybeMoveToPostProcessing(this.update);
    }
  }
