/*
 * Moves app-link parameters out of a nested bundle extra and into the intent's top-level extras.
 * hasAppLinkBundle decides whether there is anything to move. unpackAppLinkExtras then copies a
 * fixed set of keys, turning text booleans into real booleans through getBooleanStringOrDefault,
 * and drops the nested key before writing the extras back.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Intent;
import android.os.Bundle;

public class AppLinkIntentHelper {
    static boolean hasAppLinkBundle(Intent intent) {
        Bundle bundle = intent.getExtras();
        // True only when the intent has extras and the "oxygen_applink_key" extra can be read as a
        // bundle.
        return (bundle == null || intent.getBundleExtra("oxygen_applink_key") == null) ? false : true;
    }

    static void unpackAppLinkExtras(Intent intent) {
        if (hasAppLinkBundle(intent)) {
            // Edits made to this bundle reach the intent only through the putExtras call at the
            // end of the block.
            Bundle extras = intent.getExtras();
            Bundle appLinkBundle = intent.getBundleExtra("oxygen_applink_key");
            String packageName = appLinkBundle.getString("package_name");
            // These flags arrive as strings. A missing or unrecognised value becomes false.
            boolean updateFlow = getBooleanStringOrDefault(appLinkBundle, "update_flow", false);
            boolean autoStartInstall = getBooleanStringOrDefault(appLinkBundle, "auto_start_install", false);
            boolean showBackNavigation = getBooleanStringOrDefault(appLinkBundle, "show_back_navigation", false);
            String referrer = appLinkBundle.getString("referrer");
            String utmSource = appLinkBundle.getString("utm_source");
            String xappFlowId = appLinkBundle.getString("xapp_flow_id");
            // If the nested bundle has no such key, the value is 0.
            int overrideAppDetailUiType = appLinkBundle.getInt("override_app_detail_ui_type", 0);
            // Each key is written even when the nested bundle lacks it. A missing string becomes a
            // null entry, which replaces any top-level value under that key.
            extras.putString("package_name", packageName);
            extras.putBoolean("update_flow", updateFlow);
            extras.putBoolean("auto_start_install", autoStartInstall);
            extras.putBoolean("show_back_navigation", showBackNavigation);
            extras.putString("referrer", referrer);
            extras.putString("utm_source", utmSource);
            extras.putString("xapp_flow_id", xappFlowId);
            extras.putInt("override_app_detail_ui_type", overrideAppDetailUiType);
            extras.remove("oxygen_applink_key");
            intent.putExtras(extras);
        }
    }

    /**
     * Matching ignores case, so "TRUE" gives true and "False" gives false. Null, or any other text
     * such as "yes", gives defaultValue.
     */
    private static boolean getBooleanStringOrDefault(Bundle bundle, String key, boolean defaultValue) {
        String strValue = bundle.getString(key, null);
        if (strValue == null) {
            return defaultValue;
        }
        if ("false".equalsIgnoreCase(strValue)) {
            return false;
        }
        if ("true".equalsIgnoreCase(strValue)) {
            return true;
        }
        return defaultValue;
    }
}
