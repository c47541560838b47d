/*
 * A background task that returns the preference's current fake update as an Optional.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

class FakeUpdateLoader implements Callable {
    final FakeInstallingUpdatePreference preference;

    FakeUpdateLoader(FakeInstallingUpdatePreference preference) {
        this.preference = preference;
    }

    @Override
    public Object call() {
        // The raw Callable returns Object. The caller's future is typed as Optional<UpdateInfo>.
        return findFakeUpdate();
    }

    public Optional<UpdateInfo> findFakeUpdate() {
        return preference.findFakeUpdate();
    }
}
