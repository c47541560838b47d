/*
 * Runnable that calls unregisterListeners for one multi-file download id, so the registry can run
 * that unsubscription on its scheduled executor.
 */
package com.facebook.oxygen.appmanager.download.multifile;

class UnregisterListenersTask implements Runnable {
  final MultiFileDownloadObserverRegistry owner;
  final Long multiFileDownloadId;

  UnregisterListenersTask(MultiFileDownloadObserverRegistry owner, Long multiFileDownloadId) {
    this.owner = owner;
    this.multiFileDownloadId = multiFileDownloadId;
  }

  @Override
  public void run() {
    owner.unregisterListeners(multiFileDownloadId);
  }
}
