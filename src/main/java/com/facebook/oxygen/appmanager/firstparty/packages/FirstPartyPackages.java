/*
 * Constant package-name sets: exact first-party package names, their stub variants and vendor name
 * prefixes.
 */
package com.facebook.oxygen.appmanager.firstparty.packages;

import com.facebook.infer.annotation.Nullsafe;
import com.google.common.collect.ImmutableSet;

@Nullsafe(value=Nullsafe.Mode.LOCAL)
public class FirstPartyPackages {
    /**
     * ImmutableSet.of takes the names after the sixth as a varargs array, giving eight names;
     * FirstPartyDetector.isInFirstPartySet tests membership in this set.
     */
    public static final ImmutableSet<String> firstPartyPackages = ImmutableSet.of((String)"com.facebook.katana", (String)"com.facebook.lite", (String)"com.facebook.orca", (String)"com.facebook.mlite", (String)"com.facebook.pages.app", (String)"com.instagram.android", (String[])new String[]{"com.instagram.lite", "com.whatsapp"});
    public static final ImmutableSet<String> stubPackages = ImmutableSet.of("com.facebook.katana.stub", "com.facebook.lite.stub", "com.facebook.orca.stub", "com.facebook.mlite.stub");
    public static final ImmutableSet<String> firstPartyPrefixes = ImmutableSet.of("com.facebook", "com.instagram", "com.oculus", "com.whatsapp");
}
