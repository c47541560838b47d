/*
 * Runs one install through the bound installer service on a worker thread. It counts the install
 * as in flight, turns the binder into the InstallerService interface and hands it to the
 * connection's installWith; afterwards it always lowers the count and unbinds.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.os.IBinder;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.installer.ipc.InstallerService;

class BinderInstallTask implements Runnable {
  final InstallerFragment.InstallerConnection connection;
  final IBinder binder;

  BinderInstallTask(
      InstallerFragment.InstallerConnection connection,
      IBinder binder) {
    this.connection = connection;
    this.binder = binder;
  }

  @Override
  public void run() {
    try {
      int count = connection.fragment.installCounter.incrementAndGet();
      DebugLogger.debug(connection.fragment.LOG_TAG, "Installer counter: %d", count);
      connection.fragment.refreshAsync();

      connection.installWith(InstallerService.Stub.asInterface(binder));

    } finally {
      int count = connection.fragment.installCounter.decrementAndGet();
      DebugLogger.debug(connection.fragment.LOG_TAG, "Installer counter: %d", count);
      connection.fragment.refreshAsync();

      connection.fragment.appContext.unbindService(connection);
    }
  }
}
