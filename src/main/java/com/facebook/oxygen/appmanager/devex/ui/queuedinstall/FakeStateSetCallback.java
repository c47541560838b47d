/*
 * Passes the freshly loaded fake update and the click-time state to applyFakeState. A failed load
 * changes nothing.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

class FakeStateSetCallback implements FutureCallback<Optional<UpdateInfo>> {
    final FakeInstallingUpdatePreference preference;
    /**
     * The value is captured when the click happens, not read again when the load finishes.
     */
    final boolean enabled;

    FakeStateSetCallback(FakeInstallingUpdatePreference preference, boolean enabled) {
        this.preference = preference;
        this.enabled = enabled;
    }

    @Override
    public void onSuccess(Optional<UpdateInfo> result) {
        preference.applyFakeState(result, enabled);
    }

    @Override
    public void onFailure(Throwable t) {
    }
}
