/*
 * Builds the request Bundle by nesting the params bundle, plus one bundle per module stored under
 * that module's name.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.os.Bundle;

public class InstallRequestBundler {
    public static Bundle toBundle(InstallRequest installRequest) {
        Bundle bundle = new Bundle();
        bundle.putInt(
                "protocol_version",
                installRequest.getProtocolVersion());
        bundle.putBundle(
                "install_params",
                InstallParamsBundler.toBundle(installRequest.getInstallParams()));

        Bundle moduleBundleSet = new Bundle();
        // ModuleInfoBundler throws IllegalArgumentException for a module with no URI, which aborts
        // the whole request.
        for (InstallModuleInfo moduleInfo : installRequest.getModules()) {
            moduleBundleSet.putBundle(
                    moduleInfo.getName(),
                    ModuleInfoBundler.toBundle(moduleInfo));
        }
        bundle.putBundle(
                "modules",
                moduleBundleSet);

        return bundle;
    }
}
