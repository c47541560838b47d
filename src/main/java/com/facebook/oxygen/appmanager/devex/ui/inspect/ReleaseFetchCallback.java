/*
 * Receives the release list on the UI thread, reports its size, replaces the fragment's release
 * list and rebuilds the adapter. A failure is shown in the status line and logged.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class ReleaseFetchCallback implements FutureCallback<List<ReleaseInfo>> {
  final PackagesFragment owner;

  ReleaseFetchCallback(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(List<ReleaseInfo> releases) {
    // A null result changes nothing, not even the status text.
    if (releases != null) {
      this.owner.showStatus("Fetched " + releases.size() + " releases.");
      // The list is replaced rather than merged, so releases missing from the new result disappear
      // from the screen.
      this.owner.releases.clear();
      this.owner.releases.addAll(releases);
      this.owner.applyPackageData();
    }
  }

  @Override
  public void onFailure(Throwable throwable) {
    this.owner.showStatus("Failed to fetch: " + throwable);
    DebugLogger.error("PackagesFragment", "Failed to fetch releases", throwable);
  }
}
