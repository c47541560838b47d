package com.facebook.oxygen.appmanager.ui.landing;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Some mapping is always applied: a null result and a failure both become an empty map.
 */
class StubMappingCallback implements FutureCallback<ImmutableMap<String, String>> {
    final StubInstallActivity activity;

    StubMappingCallback(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override

    public void onSuccess(ImmutableMap<String, String> immutableMap) {
        if (immutableMap == null) {
            this.activity.errorReporter13.get().logWarning("StubInstallActivity_STUB_MAPPING_FETCH_NULL_RESULT", "onSuccess");
            StubInstallActivity.applyStubMapping(this.activity, ImmutableMap.of());
            return;
        }
        StubInstallActivity.applyStubMapping(this.activity, immutableMap);
    }

    @Override
    public void onFailure(Throwable th) {
        // Failures are logged as errors, while a null result is logged only as a warning.
        this.activity.errorReporter13.get().logError("StubInstallActivity_STUB_MAPPING_FETCH_FAILED", th);
        StubInstallActivity.applyStubMapping(this.activity, ImmutableMap.of());
    }
}
