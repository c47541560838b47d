/*
 * A preference that has no stored value and, on each click, asks the install queue to acquire its
 * install lock so that queued installs start.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;

public class ForceRetryPreference extends Preference {
    private final Provider<InstallQueueManager> installQueue =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);

    public ForceRetryPreference(final Context context) {
        super(context);

        setTitle("Force Retry Now");
        setSummary("Force starts queued installs.");
        // With no persistence, the click is the only effect.
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Each click makes this call again. Nothing here checks whether the lock is already held.
        installQueue.get().acquireInstallLock();
    }
}
