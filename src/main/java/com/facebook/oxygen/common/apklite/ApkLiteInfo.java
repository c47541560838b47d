/*
 * An immutable value holder for fields read from an apk: package and split names, version and
 * revision codes, signatures and target SDK.
 */
package com.facebook.oxygen.common.apklite;

import android.content.pm.Signature;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** Holder class for basic parsed apk info. */
public class ApkLiteInfo {
    public final String packageName;

    public final String splitName;

    public final int versionCode;
    public final int revisionCode;
    public final ImmutableList<Signature> signatures;
    public final int targetSdkVersion;

    public ApkLiteInfo(final String packageName, final String splitName,
            final int versionCode, final int revisionCode, final List<Signature> sigs,
            final int targetSdkVersion) {
        this.packageName = packageName;
        this.splitName = splitName;
        this.versionCode = versionCode;
        this.revisionCode = revisionCode;
        // Copies into an immutable list, so later changes to the caller's list do not show here. A
        // null list or a null element throws.
        this.signatures = ImmutableList.copyOf(sigs);
        this.targetSdkVersion = targetSdkVersion;
    }
}
