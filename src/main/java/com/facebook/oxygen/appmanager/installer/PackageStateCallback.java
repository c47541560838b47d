/*
 * Completes a boolean future from the Bundle outcome of a package-state change and reports each
 * failure through the owner's error reporter. A result code of 1 sets the future to true. Any
 * other code, or a failed call, sets it to false, so the future is never failed and waiters see
 * only true or false.
 */
package com.facebook.oxygen.appmanager.installer;

import android.os.Bundle;

import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

class PackageStateCallback implements FutureCallback<Bundle> {
  final SetPackageStateHelper owner;
  final SettableFuture future;
  final String packageName;
  final int state;

  PackageStateCallback(
      SetPackageStateHelper owner,
      SettableFuture future,
      String packageName,
      int state) {
    this.owner = owner;
    this.future = future;
    this.packageName = packageName;
    this.state = state;
  }

  @Override
  public void onSuccess(Bundle value) {
    // Example: code 1 sets true with no logging, while any other code sets false and logs "<text
    // from stringifyErrorCode>, <package> -> <state>" together with the error the bundle carries.
    int success = InstallerContract.getResultCode(value);
    if (success == 1) {
      future.set(true);
    } else {
      // The future is set before logging, so a waiter is released even if the logging call throws.
      future.set(false);
      Throwable error = InstallerContract.getError(value);
      String errorMessage = StringUtils.format(
          "%s, %s -> %d",
          ErrorCodes.stringifyErrorCode(success),
          packageName,
          state);
      owner.errorReporter.get()
          .logError(
              "SetPackageStateUtil_SERVICE_FAILED",
              errorMessage,
              error);
    }
  }

  @Override
  public void onFailure(Throwable thrown) {
    // The order matches the non-success path: the future is completed first, then the package and
    // target state are logged with the thrown error.
    future.set(false);
    owner.errorReporter.get()
        .logError(
            "SetPackageStateUtil_SERVICE_FAILED",
            packageName + " -> " + state,
            thrown);
  }
}
