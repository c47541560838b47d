/*
 * Turns an installer future's outcome into a call to UpdateInstallerManager.onDeleteComplete for
 * one update, so success and failure both end on the same completion path.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.os.Bundle;

import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.google.common.util.concurrent.FutureCallback;

class InstallCallback implements FutureCallback<Bundle> {
  final UpdateManager manager;

  final UpdateInfo updateInfo;

  InstallCallback(UpdateManager manager, UpdateInfo updateInfo) {
    this.manager = manager;
    this.updateInfo = updateInfo;
  }

  @Override
  public void onSuccess(Bundle result) {
    // A future that succeeds can still carry a failing result code and error; both come from the
    // bundle, and onDeleteComplete decides the outcome.
    int resultCode = InstallerContract.getResultCode(result);
    Throwable throwable = InstallerContract.getError(result);
    ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.manager.injector)).onDeleteComplete(this.updateInfo, resultCode, null, throwable);
  }

  /**
   * A failed future has no bundle, so -10001 is passed as the result code along with the
   * exception.
   */
  @Override
  public void onFailure(Throwable t) {
    ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.manager.injector)).onDeleteComplete(this.updateInfo, -10001, null, t);
  }
}
