/*
 * Builds a one-release query for the package the fragment has loaded and returns whatever the
 * fragment's release protocol client gives back for it. The fragment submits it to its background
 * executor and receives the list through ReleaseFetchCallback, which hands it to
 * onReleasesFetched.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.core.ModulesManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

class FetchReleasesCallable implements Callable<List<ReleaseInfo>> {
    final ModularityFragment fragment;

    FetchReleasesCallable(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    public List<ReleaseInfo> fetchReleases() {
        // packageInfo is null until loadPackageInfo finds the selected package, and an empty list
        // then leads onReleasesFetched to show that no modules are available.
        if (fragment.packageInfo == null) {
            return new ArrayList<>();
        }

        // The filter uses the package name, its target SDK and its version code, with an empty set
        // as the last argument.
        ReleaseFilter predicate =
                ModulesManager.createFilter(
                        fragment.packageInfo.packageName,
                        fragment.packageInfo.applicationInfo.targetSdkVersion,
                        fragment.packageInfo.versionCode,
                        new HashSet<>());

        ReleaseQuery query =
                ReleaseQuery.newBuilder()
                        .setFlow(ProtocolConstants.ReleaseQueryFlow.MODULE_INSTALL)
                        .setFilter(predicate)
                        .setLimit(1)
                        .build();
        return fragment.releaseProtocol.get().fetchReleases(query);
    }

    @Override
    public List<ReleaseInfo> call() {
        return fetchReleases();
    }
}
