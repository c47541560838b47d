/*
 * Callable that returns the stub mapping from the activity's release info fetcher. The fetch runs
 * on whatever thread executes call, and its result type is the one StubMappingCallback accepts.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Callable;

class StubMappingFetcher implements Callable<ImmutableMap<String, String>> {
    final StubInstallActivity activity;

    StubMappingFetcher(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    public ImmutableMap<String, String> fetchStubMapping() {
        return this.activity.releaseInfoFetcher.get().getStubMap();
    }

    @Override
    public ImmutableMap<String, String> call() {
        return fetchStubMapping();
    }
}
