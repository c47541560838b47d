/*
 * Reads which packages the OS reports as changed since the last check and hands each name to
 * DeltaPackageListenerDispatcher. checkDeltaPackageChanges keeps its position in shared
 * preferences as a boot count plus the OS change sequence number. It asks ChangedPackagesReader
 * for changes since that number, notifies each name, then saves the new position with the current
 * time. ChangedPackagesReader wraps PackageManager.getChangedPackages, and PackageChangeSet holds
 * its result as an immutable snapshot.
 */
package com.facebook.oxygen.common.packages.delta;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * Tracker for Android OS package installation/updates/removal events.
 */
public class DeltaPackageTracker {
    private static volatile DeltaPackageTracker sInstance;
    private final Provider<Clock> mClock;
    private final Provider<ContentResolver> mContentResolver;
    private final Provider<ChangedPackagesReader> mChangedPackagesReader;
    private final Provider<SharedPreferences> mPreferences;
    private final Provider<DeltaPackageListenerDispatcher> mListenerDispatcher;
    private InjectionContext mInjectionContext;

    /**
     * Uses the same lazy single-instance pattern as the dispatcher: if the pooled context can't be
     * obtained, the current sInstance, possibly null, is returned without building one.
     */
    public static final DeltaPackageTracker create(InjectionContext injector, Object unused) {
        if (sInstance == null) {
            synchronized (DeltaPackageTracker.class) {
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(sInstance, injector);
                if (pooledContext != null) {
                    try {
                        InjectionContext scopeInjector = injector.getScopedInjector();
                        try {
                            InjectorRegistry.enterScope(scopeInjector);
                            sInstance = new DeltaPackageTracker(scopeInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    public DeltaPackageTracker(InjectionContext injector) {
        mClock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, mInjectionContext);
        mContentResolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, mInjectionContext);
        mChangedPackagesReader =
                InjectorRegistry.getProvider(BindingIds.BindingKeys.changedPackagesReader, mInjectionContext);
        mPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, mInjectionContext);
        mListenerDispatcher =
                InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageListenerDispatcher, mInjectionContext);
        mInjectionContext = new InjectionContext(0, injector);
    }

    /**
     * The lint check is suppressed because the final write uses commit, which returns only after
     * the preferences are written rather than writing in the background like apply.
     */
    @SuppressLint("ApplySharedPref")
    public void checkDeltaPackageChanges() {
        DebugLogger.verbose("DeltaPackageTracker", "checkDeltaPackageChanges()");
        // All stored values default to 0, so the first call on a device asks the OS for changes
        // since sequence 0.
        int last_reboot =
                mPreferences.get().getInt("/packages/changes//reboot_count", 0);
        int last_seq_num =
                mPreferences.get().getInt("/packages/changes//sequence_number", 0);
        long last_timestamp =
                mPreferences.get().getLong("/packages/changes//timestamp", 0L);
        DebugLogger.verbose(
                "DeltaPackageTracker",
                "checkDeltaPackageChanges(): last_boot=%d, last_seq=%d",
                last_reboot, last_seq_num);
        // BOOT_COUNT falls back to 0 when the setting can't be read.
        int cur_reboot =
                Settings.Global.getInt(
                        mContentResolver.get(), Settings.Global.BOOT_COUNT, 0);
        // After a new boot the stored sequence number no longer applies, so start over from 0.
        int cur_seq_num = (cur_reboot > last_reboot) ? 0 : last_seq_num;
        // Say the stored boot is 5 and the stored seq is 12. If the device now reports boot 6 the
        // request starts at 0; if it still reports 5 it starts at 12.
        PackageChangeSet deltaChanges = mChangedPackagesReader.get().getChangesSince(cur_seq_num);
        // A null result means nothing changed since that number, so the requested number is kept
        // and saved; after a reboot with no changes this stores 0.
        cur_seq_num = deltaChanges != null ? deltaChanges.getSequenceNumber() : cur_seq_num;
        DebugLogger.verbose(
                "DeltaPackageTracker",
                "checkDeltaPackageChanges(): cur_boot=%d, cur_seq=%d",
                cur_reboot,
                cur_seq_num);
        if (deltaChanges != null) {
            Iterator changedPackage = deltaChanges.getPackageNames().iterator();
            while (changedPackage.hasNext()) {
                String packageName = (String) changedPackage.next();
                DebugLogger.verbose("DeltaPackageTracker", "checkDeltaPackageChanges(): delta=%s", packageName);
                // Listeners run synchronously inside this loop, one package at a time, before the
                // new position is saved.
                mListenerDispatcher.get().notifyPackageEvent(packageName);
            }
        } else {
            DebugLogger.verbose("DeltaPackageTracker", "checkDeltaPackageChanges(): no delta changes found");
        }
        // Saving the new boot count and sequence number makes the next call ask only for later
        // changes; the write happens even when no delta was found.
        mPreferences
                .get()
                .edit()
                .putInt("/packages/changes//reboot_count", cur_reboot)
                .putInt("/packages/changes//sequence_number", cur_seq_num)
                .putLong("/packages/changes//timestamp", mClock.get().now())
                .commit();
    }

    /**
     * Thin injectable wrapper around PackageManager.getChangedPackages, which the tracker reaches
     * through a provider.
     */
    public static class ChangedPackagesReader {
        private final Provider<PackageManager> mPackageManager;
        private InjectionContext mInjectionContext;

        public static final ChangedPackagesReader create(InjectionContext injector, Object unused) {
            try {
                InjectorRegistry.enterScope(injector);
                return new ChangedPackagesReader(injector);
            } finally {
                InjectorRegistry.exitScope();
            }
        }

        public ChangedPackagesReader(InjectionContext injector) {
            mPackageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, mInjectionContext);
            mInjectionContext = new InjectionContext(0, injector);
        }

        /**
         * Returns null when the OS reports no changes since sequenceNumber. Otherwise it copies
         * the OS's new sequence number and the changed package names into a PackageChangeSet.
         */
        public PackageChangeSet getChangesSince(int sequenceNumber) {
            ChangedPackages delta = mPackageManager.get().getChangedPackages(sequenceNumber);
            if (delta == null) {
                return null;
            }
            // This code uses Build.VERSION_CODES.O APIs
            return new PackageChangeSet(delta.getSequenceNumber(), delta.getPackageNames());
        }
    }

    /**
     * Holds the OS sequence number after the changes and the names that changed.
     * ImmutableList.copyOf copies the names, so later changes to the source list don't show
     * through.
     */
    public static class PackageChangeSet {
        private final int sequenceNumber;
        private final ImmutableList<String> packageNames;

        public PackageChangeSet(int sequenceNumber, List<String> packageNames) {
            this.sequenceNumber = sequenceNumber;
            this.packageNames = ImmutableList.copyOf(packageNames);
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        public ImmutableList<String> getPackageNames() {
            return packageNames;
        }
    }
}
