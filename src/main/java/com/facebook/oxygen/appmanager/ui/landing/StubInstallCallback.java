/*
 * Receives the result of the release-info fetch and passes it to StubInstallActivity. The success
 * or failure event is logged first, and on failure the exception's toString text is attached under
 * "exception".
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;

class StubInstallCallback implements FutureCallback<Optional<ReleaseInfo>> {
    final StubInstallActivity activity;

    StubInstallCallback(StubInstallActivity host) {
        this.activity = host;
    }

    @Override
    public void onSuccess(Optional<ReleaseInfo> result) {
        // Logging comes before the handler, so the event is recorded even if onReleaseInfoLoaded
        // throws.
        this.activity.logEvent(AppManagerEvents.ReleaseInfoFetchEvents.releaseInfoFetchSucceededEvent);
        this.activity.onReleaseInfoLoaded(result);
    }

    @Override
    public void onFailure(Throwable exception) {
        // The map holds the exception's text, not the exception object.
        this.activity.logEventWithParams(AppManagerEvents.ReleaseInfoFetchEvents.releaseInfoFetchFailedEvent, ImmutableMap.of("exception", exception.toString()));
        this.activity.onReleaseInfoFailed(exception);
    }
}
