/*
 * Runnable that writes one key/value pair to the persistent custom data store, so the write
 * happens on an executor rather than on the caller's thread.
 */
package com.facebook.oxygen.common.errorreporting;

import com.facebook.oxygen.common.errorreporting.acra.PersistentCustomDataStore;

import java.io.IOException;

/** Helper task that runs the setting of a custom persistent field. */
class CustomDataTask implements Runnable {

  final OxpErrorReporterImpl owner;
  final String key;
  final String value;

  CustomDataTask(OxpErrorReporterImpl owner, String key, String value) {
    this.owner = owner;
    this.key = key;
    this.value = value;
  }

  @Override
  public void run() {
    try {
      ((PersistentCustomDataStore) owner.customDataReporter.get()).put(key, value);
    } catch (IOException e) {
      // An IOException is logged through the owner instead of being thrown, so a failed write ends
      // the task quietly.
      owner.logError("OxpErrorReporterImpl", "Failed to set custom persistent data for " + key, e);
    }
  }
}
