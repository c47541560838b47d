/*
 * Builds and sends the debug release query for the fragment's package. createFetchTask submits it
 * to the background executor, and its result reaches FetchCallback.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;

import java.util.List;
import java.util.concurrent.Callable;

class FetchReleasesTask implements Callable {
  final PackageReleasesFragment fragment;

  FetchReleasesTask(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public Object call() {
    return queryReleases();
  }

  /**
   * Reads fragment.limit when the task runs, so the value loadMore just set is the one requested.
   * The filter is looked up for this package, and the query asks for debug data and the
   * compressions this device supports.
   */
  public List<ReleaseInfo> queryReleases() {
    ReleaseFilter filter = fragment.releaseFilterProvider.get().getFilterForPackage(fragment.packageName);

    ReleaseQuery query = ReleaseQuery.newBuilder()
        .setFlow(ProtocolConstants.ReleaseQueryFlow.DEBUG)
        .setCompressions(fragment.compressionHelper.get().getSupportedAlgorithms())
        .setFilter(filter)
        .setLimit(fragment.limit)
        .setReleaseDebug(true)
        .build();

    return fragment.releaseClient.get().fetchReleases(query);
  }
}
