/*
 * Tells whether a package is installed as a full build rather than a stub, by asking
 * PackageManager for its version code, where 1 marks a stub. Callers use it to skip the cross
 * install dialog or the follow-up install when the full app is already present.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class InstalledPackageChecker {
    private final Provider<PackageManager> packageManager;
    private InjectionContext injectionContext;

    public static final InstalledPackageChecker create(InjectionContext injector, Object injectingFrom) {
        try {
            InjectorRegistry.enterScope(injector);
            return new InstalledPackageChecker(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    InstalledPackageChecker(InjectionContext injector) {
        packageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    /**
     * Examples: null gives false, an uninstalled package gives false through
     * NameNotFoundException, versionCode 1 gives false, and versionCode 245 gives true; flags 0
     * requests no extra package details.
     */
    public boolean isNonStubInstall(String targetPackage) {
        if (targetPackage == null) {
            return false;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.get().getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return packageInfo.versionCode != 1;
    }
}
