/*
 * Flattens an UninstallRequest into a Bundle, turning the module name set into a string array.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.os.Bundle;

import java.util.Set;

public class UninstallRequestBundler {
    public static Bundle toBundle(UninstallRequest uninstallRequest) {
        Bundle bundle = new Bundle();
        bundle.putInt(
                "protocol_version",
                uninstallRequest.getProtocolVersion());
        bundle.putString(
                "package_name",
                uninstallRequest.getPackageName());
        bundle.putBoolean(
                "partial_delete",
                uninstallRequest.isPartialDelete());
        Set<String> moduleNames = uninstallRequest.getModuleNames();
        // An empty set gives an empty array, not null; the order follows the set's iteration and
        // is not sorted.
        String[] moduleNamesArray = new String[moduleNames.size()];
        int i = 0;
        for (String moduleName : moduleNames) {
            moduleNamesArray[i] = moduleName;
            i++;
        }
        bundle.putStringArray(
                "module_names",
                moduleNamesArray);
        return bundle;
    }
}
