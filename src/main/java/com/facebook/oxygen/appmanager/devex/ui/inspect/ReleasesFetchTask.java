/*
 * Background callable that asks the release protocol client for the newest module-install release
 * matching the inspected package. It reads packageName and packageInfo from the fragment and
 * builds a filter with ModulesManager.createFilter and a one-release query.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.core.ModulesManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

class ReleasesFetchTask implements Callable<List<ReleaseInfo>> {
  final ModuleDetailFragment fragment;

  ReleasesFetchTask(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public List<ReleaseInfo> call() {
    return fetchReleases();
  }

  public List<ReleaseInfo> fetchReleases() {
    // Without PackageInfo there is no target SDK or version code to filter on, so an empty list is
    // returned and setReleases clears the names.
    if (fragment.packageInfo == null) {
      return new ArrayList<>();
    }

    final ReleaseFilter filter = ModulesManager.createFilter(
        fragment.packageName,
        fragment.packageInfo.applicationInfo.targetSdkVersion,
        fragment.packageInfo.versionCode,
        new HashSet<String>()
    );

    // Limit 1 matches setReleases reading only the first release; the filter is given an empty
    // set.
    final ReleaseQuery query = ReleaseQuery.newBuilder()
        .setFlow(ProtocolConstants.ReleaseQueryFlow.MODULE_INSTALL)
        .setFilter(filter)
        .setLimit(1)
        .setReleaseDebug(true)
        .build();

    return fragment.releaseFetcherProvider.get()
        .fetchReleases(query);
  }
}
