/*
 * Receives the managed first-party packages on a background thread and rebuilds the fragment's
 * managed-name set and per-package settings map. It then posts an adapter refresh to the UI
 * executor instead of touching the adapter itself. Failures are shown in the status line and
 * logged.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class ManagedPackagesCallback implements FutureCallback<List<PackageInfo>> {
  final PackagesFragment owner;

  ManagedPackagesCallback(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(List<PackageInfo> list) {
    // A null result keeps the previous managed set and settings.
    if (list != null) {
      // Both collections are cleared together, so a package that leaves the managed list also
      // loses its settings entry.
      this.owner.managedPackageNames.clear();
      this.owner.settingsByPackage.clear();
      for (PackageInfo packageInfo : list) {
        String str = packageInfo.packageName;
        this.owner.managedPackageNames.add(str);
        // Settings are loaded through the content resolver once per package. This happens here on
        // the background thread rather than while rows are drawn.
        this.owner.settingsByPackage.put(str,
            FirstPartySettings.load(
                (ContentResolver) this.owner.contentResolver.get(), str));
      }
      this.owner.postListUpdate();
    }
  }

  @Override
  public void onFailure(Throwable th) {
    this.owner.showStatus("Failed to get managed packages: " + th);
    DebugLogger.error("PackagesFragment", "Failed to get managed packages", th);
  }
}
