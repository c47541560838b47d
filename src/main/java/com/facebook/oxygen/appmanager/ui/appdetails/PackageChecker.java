/*
 * Checks a package name against a fixed allow list.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

public class PackageChecker {

    /**
     * Exact, case-sensitive match against five names; any other name returns false, and a null
     * name throws NullPointerException from the string switch.
     */
    public static boolean isSupportedPackage(String packageName) {
        switch (packageName) {
            case "com.facebook.orca":
            case "com.facebook.lite":
            case "com.facebook.katana":
            case "com.instagram.android":
            case "com.instagram.lite":
                return true;
        }
        return false;
    }
}
