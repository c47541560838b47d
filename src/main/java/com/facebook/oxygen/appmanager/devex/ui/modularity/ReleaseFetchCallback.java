/*
 * Delivers the result of the release fetch future to the fragment. Success logs the list and
 * passes it on; failure logs the error and passes null, which onReleasesFetched handles like an
 * empty result by disabling the chooser, so the names view leaves its fetching text in both cases.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class ReleaseFetchCallback implements FutureCallback<List<ReleaseInfo>> {
    final ModularityFragment fragment;

    ReleaseFetchCallback(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onSuccess(List<ReleaseInfo> releases) {
        DebugLogger.debug(ModularityFragment.TAG, "Fetched releases: %s", releases);
        fragment.onReleasesFetched(releases);
    }

    @Override
    public void onFailure(Throwable error) {
        DebugLogger.error(ModularityFragment.TAG, "Failed to fetch modules", error);
        fragment.onReleasesFetched(/* releases */ null);
    }
}
