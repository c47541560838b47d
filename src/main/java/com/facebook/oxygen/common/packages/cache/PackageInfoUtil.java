/*
 * Bit-mask and PackageInfo helpers for the cache: flag subset tests, deep copies by a Parcel round
 * trip, copying flag-specific fields between infos, and parcel-byte equality used to detect
 * changes.
 */
package com.facebook.oxygen.common.packages.cache;

import android.content.pm.PackageInfo;
import android.os.Parcel;

import java.util.Arrays;

public final class PackageInfoUtil {
    /**
     * True when every bit of i2 is also set in i.
     */
    public static boolean isFlagSetIn(int i, int i2) {
        return maskOff(i2, i) == 0;
    }

    /**
     * True when i sets no bit outside the constant mask, so 0 always passes.
     */
    public static boolean isDefaultFlagSet(int i) {
        return isFlagSetIn(20831, i);
    }

    public static PackageInfo copyPackageInfo(PackageInfo packageInfo) {
        Parcel obtain = Parcel.obtain();
        packageInfo.writeToParcel(obtain, 0);
        // Rewinds so the read starts at the bytes just written.
        obtain.setDataPosition(0);
        try {
            return PackageInfo.CREATOR.createFromParcel(obtain);
        } finally {
            obtain.recycle();
        }
    }

    public static PackageInfo copyFields(PackageInfo packageInfo, int i, PackageInfo packageInfo2, int i2) {
        // Bits the source info holds but the target does not; e.g. i 1 and i2 65 give 64, so only
        // signatures are copied.
        int maskOff = maskOff(i2, i);
        if (isFlagSetIn(maskOff, 1)) {
            packageInfo.activities = packageInfo2.activities;
        }
        if (isFlagSetIn(maskOff, 16384)) {
            packageInfo.configPreferences = packageInfo2.configPreferences;
        }
        if (isFlagSetIn(maskOff, 256)) {
            packageInfo.gids = packageInfo2.gids;
        }
        if (isFlagSetIn(maskOff, 16)) {
            packageInfo.instrumentation = packageInfo2.instrumentation;
        }
        if (isFlagSetIn(maskOff, 4096)) {
            packageInfo.permissions = packageInfo2.permissions;
            packageInfo.requestedPermissions = packageInfo2.requestedPermissions;
            packageInfo.requestedPermissionsFlags = packageInfo2.requestedPermissionsFlags;
        }
        if (isFlagSetIn(maskOff, 8)) {
            packageInfo.providers = packageInfo2.providers;
        }
        if (isFlagSetIn(maskOff, 2)) {
            packageInfo.receivers = packageInfo2.receivers;
        }
        if (isFlagSetIn(maskOff, 4)) {
            packageInfo.services = packageInfo2.services;
        }
        if (isFlagSetIn(maskOff, 64)) {
            packageInfo.signatures = packageInfo2.signatures;
        }
        return packageInfo;
    }

    public static boolean differsByFlags(PackageInfo packageInfo, PackageInfo packageInfo2, int i) {
        // Copies only the fields chosen by i from each side onto blank infos, then compares those.
        return !serializedEquals(copyFields(new PackageInfo(), 0, packageInfo, i), copyFields(new PackageInfo(), 0, packageInfo2, i));
    }

    public static boolean differs(PackageInfo packageInfo, PackageInfo packageInfo2) {
        PackageInfo packageInfo3 = new PackageInfo();
        // Mask -1 overwrites every flag-chosen field with the blank's values, so only the base
        // fields remain to compare.
        return !serializedEquals(copyFields(copyPackageInfo(packageInfo), 0, packageInfo3, -1), copyFields(copyPackageInfo(packageInfo2), 0, packageInfo3, -1));
    }

    static boolean serializedEquals(PackageInfo packageInfo, PackageInfo packageInfo2) {
        boolean z = false;
        // Two nulls are equal; one null is not.
        if (packageInfo == null || packageInfo2 == null) {
            if (packageInfo == packageInfo2) {
                z = true;
            }
            return z;
        }
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        packageInfo.writeToParcel(obtain, 0);
        packageInfo2.writeToParcel(obtain2, 0);
        boolean equals = Arrays.equals(obtain.marshall(), obtain2.marshall());
        obtain.recycle();
        obtain2.recycle();
        return equals;
    }

    public static int maskOff(int i, int i2) {
        // Bits of i not in i2; e.g. maskOff(7, 2) is 5.
        return (i2 ^ (-1)) & i;
    }
}
