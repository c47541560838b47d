/*
 * Sets the preference's checked state from whether a fake installing update was found. A failure
 * leaves the checked state as it was.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

class FakeStateQueryCallback implements FutureCallback<Optional<UpdateInfo>> {
    final FakeInstallingUpdatePreference preference;

    FakeStateQueryCallback(FakeInstallingUpdatePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onSuccess(Optional<UpdateInfo> result) {
        // A present Optional checks the box, and an absent one unchecks it.
        preference.setChecked(result.isPresent());
    }

    @Override
    public void onFailure(Throwable t) {
    }
}
