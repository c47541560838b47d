/*
 * Passes a fetched stub mapping to applyStubMapping, substituting an empty map when the fetch
 * fails or returns null. As a result, applyStubMapping is called exactly once for each outcome and
 * never with null.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;

class StubMappingCallback implements FutureCallback<ImmutableMap<String, String>> {
    final StubInstallActivity activity;

    StubMappingCallback(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override

    public void onSuccess(ImmutableMap<String, String> immutableMap) {
        // A null result is logged as a warning, while a failure below is logged as an error.
        if (immutableMap == null) {
            this.activity.errorReporter.get().logWarning("StubInstallActivity_STUB_MAPPING_FETCH_NULL_RESULT", "onSuccess");
            this.activity.applyStubMapping(ImmutableMap.of());
            return;
        }
        this.activity.applyStubMapping(immutableMap);
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logError("StubInstallActivity_STUB_MAPPING_FETCH_FAILED", th);
        this.activity.applyStubMapping(ImmutableMap.of());
    }
}
