package com.facebook.oxygen.appmanager.notifications;

/** Builds preference paths that record which notifications were shown */
public class NotificationPaths {
    /**
     * Each package name gets its own entry under this fixed prefix.
     */
    public static String zeroRateShownPath(String packageName) {
        return "/oxygen/app_manager/zerorate/notifications/shown/" + packageName;
    }

    public static String wifiUpsellsShownPath(String packageName) {
        return "/oxygen/app_manager/wifiupsells/notifications/shown/" + packageName;
    }
}
