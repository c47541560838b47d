/*
 * Holds one package's accumulated PackageInfo, the flag bits merged into it so far and its
 * creation time; every method is synchronized on the entry.
 */
package com.facebook.oxygen.common.packages.cache;

import android.content.pm.PackageInfo;

import com.facebook.common.time.Clock;

public class PackageInfoEntry {
    private boolean complete;
    private Clock clock;
    private int flags;
    private PackageInfo info;
    private long timestamp;

    public PackageInfoEntry(Clock clock) {
        this.info = new PackageInfo();
        this.flags = 0;
        this.complete = false;
        this.clock = clock;
        this.timestamp = this.clock.now();
    }

    /**
     * Returns a parcel copy so callers cannot change the cached object.
     */
    public synchronized PackageInfo getInfo() {
        return PackageInfoUtil.copyPackageInfo(this.info);
    }

    public synchronized int getFlags() {
        return this.flags;
    }

    /**
     * Merging fills the incoming packageInfo itself with cached fields it lacks before storing a
     * copy, and flags outside the mask are ignored. The timestamp is not reset, so age counts from
     * creation.
     */
    public synchronized void merge(PackageInfo packageInfo, int i) {
        if (!PackageInfoUtil.isDefaultFlagSet(i)) {
            return;
        }
        this.info = PackageInfoUtil.copyPackageInfo(PackageInfoUtil.copyFields(packageInfo, i, this.info, this.flags));
        this.complete = true;
        this.flags |= i;
    }

    public synchronized int missingFlags(int i) {
        return PackageInfoUtil.maskOff(i, this.flags);
    }

    public synchronized boolean isComplete() {
        return this.complete;
    }

    // Entries expire after 30 minutes
    public synchronized boolean isExpired() {
        return this.clock.now() - this.timestamp > 1800000;
    }
}
