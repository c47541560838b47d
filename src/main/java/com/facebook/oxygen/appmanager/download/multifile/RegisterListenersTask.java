/*
 * Runnable that calls registerListeners for one multi-file download id, so the registry can run
 * that subscription on its scheduled executor.
 */
package com.facebook.oxygen.appmanager.download.multifile;

class RegisterListenersTask implements Runnable {
  final MultiFileDownloadObserverRegistry owner;
  final Long multiFileDownloadId;

  RegisterListenersTask(MultiFileDownloadObserverRegistry owner, Long multiFileDownloadId) {
    this.owner = owner;
    this.multiFileDownloadId = multiFileDownloadId;
  }

  @Override
  public void run() {
    owner.registerListeners(multiFileDownloadId);
  }
}
