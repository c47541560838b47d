/*
 * Receives the background release fetch result: a non-null list is logged and handed to the
 * fragment's setReleases, while a null list or an exception is only logged, leaving moduleNames
 * unchanged.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class ReleasesFetchCallback implements FutureCallback<List<ReleaseInfo>> {
  final ModuleDetailFragment fragment;

  ReleasesFetchCallback(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(List<ReleaseInfo> result) {
    // An empty list still reaches setReleases and clears the module names.
    if (result != null) {
      DebugLogger.debug(ModuleDetailFragment.TAG, "Fetched releases: %s", result);
      fragment.setReleases(result);
    } else {
      DebugLogger.error(ModuleDetailFragment.TAG, "Failed to fetch modules");
    }
  }

  @Override
  public void onFailure(Throwable t) {
    DebugLogger.error(ModuleDetailFragment.TAG, "Failed to fetch modules", t);
  }
}
