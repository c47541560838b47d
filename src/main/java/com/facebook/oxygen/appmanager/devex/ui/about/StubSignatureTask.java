/*
 * Runs on the loader's executor. It looks up the package named after this app's package plus
 * ".redirect", and this app's own package, both with signatures. It then logs whether the stub is
 * installed and whether the first signatures match.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;

/**
 * Logs whether the redirect stub is installed and signed like this app.
 */
class StubSignatureTask implements Runnable {
  final AboutInfoLoader loader;

  StubSignatureTask(AboutInfoLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    PackageInfo stubPackageInfo = null;
    PackageInfo clientPackageInfo = null;
    // Both lookups share one try block. If the stub is missing, the exception skips the client
    // lookup, so both stay null and both flags end up false.
    try {
      // Get stub signatures
      stubPackageInfo = loader.packageManager.get().getPackageInfo(
          loader.context.get().getPackageName() + ".redirect",
          PackageManager.GET_SIGNATURES);

      // Get client signatures
      clientPackageInfo =
          loader.packageManager.get().getPackageInfo(
              loader.context.get().getPackageName(),
              PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      // Leave packageInfo = null
    }

    boolean stubInstalled = (stubPackageInfo != null);
    // Only the first signature of each package is compared. Any null or empty array yields false
    // instead of throwing. With the stub present and equal first signatures, the result is true;
    // with the stub absent, it is false.
    boolean signaturesMatch =
        (clientPackageInfo != null && clientPackageInfo.signatures != null &&
         clientPackageInfo.signatures.length > 0 && stubInstalled &&
         stubPackageInfo.signatures != null &&
         stubPackageInfo.signatures.length > 0 &&
         clientPackageInfo.signatures[0].equals(
             stubPackageInfo.signatures[0]));

    EventBuilder analyticsLogger =
        loader.analyticsClient.get().log(
            AppManagerEvents.UiEvents.onPrefsOpened);
    // The parameters are added and the event is sent only when it is sampled; otherwise nothing is
    // logged.
    if (analyticsLogger.isSampled()) {
      analyticsLogger.addParam("stub_installed", Boolean.valueOf(stubInstalled));
      analyticsLogger.addParam(
          "stub_signatures_match", Boolean.valueOf(signaturesMatch));
      analyticsLogger.log();
    }
  }
}
