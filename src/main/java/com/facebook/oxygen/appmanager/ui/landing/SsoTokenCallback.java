/*
 * Forwards the result of a native SSO token fetch to sendPostInstallSso. A failed fetch is logged
 * as a warning and still calls sendPostInstallSso, with null in place of the token pair, so the
 * post-install step runs either way.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.sso.StringPair;
import com.google.common.util.concurrent.FutureCallback;

class SsoTokenCallback implements FutureCallback<StringPair> {
    final StubInstallActivity activity;

    SsoTokenCallback(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logWarning("StubInstallActivity_NATIVE_SSO_TOKEN_FETCH_FAILED", th.toString());
        this.activity.sendPostInstallSso((StringPair) null);
    }

    @Override
    public void onSuccess(StringPair stringPair) {
        this.activity.sendPostInstallSso(stringPair);
    }
}
