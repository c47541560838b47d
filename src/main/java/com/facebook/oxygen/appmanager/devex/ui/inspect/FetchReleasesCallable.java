/*
 * Builds a debug release query from the fragment's current filter state and runs it through the
 * release protocol client, returning the fetched releases. PackagesFragment submits it on its
 * background listening executor and hands the result to ReleaseFetchCallback.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.Callable;

class FetchReleasesCallable implements Callable<List<ReleaseInfo>> {
  final PackagesFragment owner;

  FetchReleasesCallable(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public List<ReleaseInfo> call() {
    return fetchReleases();
  }

  public List<ReleaseInfo> fetchReleases() {
    // The first-party filters from the filter factory become the query's filter list.
    ImmutableList flags = ((ReleaseFilterFactory) this.owner.updateManager.get()).getFirstPartyFilters();

    // The show-all checkbox is read on the worker thread at the moment the task runs. Checked
    // sends usePackageFilter=false and unchecked sends true.
    ReleaseQuery queryParameters =
        (ReleaseQuery)
        ReleaseQuery.newBuilder()
        .setFlow(ProtocolConstants.ReleaseQueryFlow.DEBUG)
        .setCompressions(((CompressionRegistry) this.owner.compressionProvider.get()).getSupportedAlgorithms())
        .setFilters(flags)
        .setUsePackageFilter(!this.owner.showAllBox.isChecked())
        .setReleaseDebug(true)
        .build();
    return ((ReleaseProtocolClient) this.owner.releaseFetcher.get()).fetchReleases(queryParameters);
  }
}
