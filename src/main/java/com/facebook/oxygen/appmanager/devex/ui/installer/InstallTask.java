/*
 * Runs one install through InstallerClient on a worker thread, used when the installer-service
 * checkbox is off. The in-flight counter goes up before the call and down in finally, with a
 * refresh each time so the summary shows the change. The outcome or failure ends up in the
 * fragment's result text.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;

import java.util.concurrent.ExecutionException;

class InstallTask implements Runnable {
  final InstallerFragment fragment;
  final String packagePath;
  final String packageName;

  InstallTask(InstallerFragment fragment, String packagePath, String packageName) {
    this.fragment = fragment;
    this.packagePath = packagePath;
    this.packageName = packageName;
  }

  @Override
  public void run() {
    try {
      int count = fragment.installCounter.incrementAndGet();
      DebugLogger.debug(fragment.LOG_TAG, "Installer counter: %d", count);
      fragment.refreshAsync();

      // get() blocks this worker thread until the install future completes, which is why the task
      // runs on the fragment's thread pool and not the UI thread.
      Bundle result = fragment.installerProvider.get().install(this.packagePath, this.packageName).get();

      int errorCode = InstallerContract.getErrorCode(result);
      Throwable error = InstallerContract.getError(result);

      fragment.showResult(
          error, "Installed %s: %s",
          this.packagePath,
          ErrorCodes.stringifyErrorCode(errorCode));

    } catch (InterruptedException e) {
      fragment.showResult(e, "Failed to install %s", this.packagePath);
    } catch (ExecutionException e) {
      fragment.showResult(e, "Failed to install %s", this.packagePath);
    } finally {
      int count = fragment.installCounter.decrementAndGet();
      DebugLogger.debug(fragment.LOG_TAG, "Installer counter: %d", count);
      fragment.refreshAsync();
    }
  }
}
