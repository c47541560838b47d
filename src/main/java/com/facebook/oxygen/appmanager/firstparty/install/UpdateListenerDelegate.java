/*
 * Passes update-info changes to InstallerPackageTracker along with the set of changed field names,
 * and the tracker decides whether they amount to a successful install worth tracking. Creation,
 * deletion and module-change callbacks do nothing.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

/**
 * Forwards update info changes to the {@link InstallerPackageTracker}.
 */
public class UpdateListenerDelegate implements UpdateInfoListener {
    private final Provider<InstallerPackageTracker> tracker;
    private InjectionContext injectionScope;

    public static final UpdateListenerDelegate createInstance(InjectionContext scope, Object unused) {
        try {
            InjectorRegistry.enterScope(scope);
            return new UpdateListenerDelegate(scope);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public UpdateListenerDelegate(InjectionContext scope) {
        // The tracker is taken from the provider at each callback rather than held directly.
        this.tracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_PACKAGE_TRACKER, injectionScope);
        this.injectionScope = new InjectionContext(0, scope);
    }

    /**
     * Forwards info and changedFields unchanged; the tracker acts only when the changed set
     * contains "state".
     */
    @Override
    public void onChanged(
            final UpdateInfo info,
            final Set<String> changedFields) {
        tracker.get().onInfoStateChanged(info, changedFields);
    }

    /**
     * Nothing is forwarded here, so a newly created update info can never add a package to the
     * tracked set.
     */
    @Override
    public void onCreated(
            final UpdateInfo info,
            final CreationType creationType) {
        // do nothing
    }

    @Override
    public void onDeleted(final UpdateInfo info) {
        // do nothing
    }

    /**
     * Module changes are not forwarded either, so they never affect the tracked set.
     */
    @Override
    public void onModuleChanged(
            final UpdateInfo info,
            final UpdateModuleInfo moduleInfo,
            final Set<String> changedFields) {
        // do nothing
    }
}
