/*
 * Receives the result of the release fetch that PackageReleasesFragment.fetchReleases starts with
 * the onUiThread() chain. A non-null list replaces the fragment's releases and redraws the
 * adapter. A null list or a failure only sets an error status and logs it.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class FetchCallback implements FutureCallback<List<ReleaseInfo>> {
  final PackageReleasesFragment fragment;

  FetchCallback(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(List<ReleaseInfo> list) {
    if(list != null) {
      fragment.setStatus("total releases: " + list.size());
      fragment.releases.clear();
      fragment.releases.addAll(list);
      fragment.adapter.notifyDataSetChanged();
    } else {
      fragment.setStatus("Failed to fetch");
      DebugLogger.error("PackageReleasesFragment", "Failed to fetch releases");
    }
  }

  @Override
  public void onFailure(Throwable throwable) {
    fragment.setStatus("Failed to fetch: " + throwable);
    DebugLogger.error("PackageReleasesFragment", "Failed to fetch releases", throwable);
  }
}
