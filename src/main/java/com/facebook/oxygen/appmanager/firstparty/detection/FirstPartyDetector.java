/*
 * Decides whether a named package, or any installed package, counts as first party. Both checks
 * return false unless the restricted-mode controller allows exit. A package must also be a
 * preloaded stub according to the package enumerator and either be com.facebook.katana or belong
 * to FirstPartyPackages.firstPartyPackages. hasFirstPartyPackage runs the single-package check
 * over the packages the enumerator returns with full versions excluded.
 */
package com.facebook.oxygen.appmanager.firstparty.detection;

import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.google.common.base.Strings;

public class FirstPartyDetector {
    private final Provider<PackageEnumerator> packageEnumerator;
    private final Provider<RestrictedModeController> restrictedModeChecker;
    private InjectionContext scope;

    /**
     * Builds a new detector on every call, with the given context entered as the current scope
     * while it is constructed; the second argument is ignored.
     */
    public static final FirstPartyDetector getInstance(InjectionContext injectionContext2, Object object) {
        try {
            InjectorRegistry.enterScope((InjectionContext)injectionContext2);
            FirstPartyDetector firstPartyDetector = new FirstPartyDetector(injectionContext2);
            return firstPartyDetector;
        }
        finally {
            InjectorRegistry.exitScope();
        }
    }

    public FirstPartyDetector(InjectionContext injectionContext2) {
        this.scope = new InjectionContext(0, injectionContext2);
        this.packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.scope);
        this.restrictedModeChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this.scope);
    }

    /**
     * Stops at the first match and returns false when the filtered list is empty; the exit check
     * is repeated inside each isFirstPartyPackage call.
     */
    public boolean hasFirstPartyPackage() {
        if (!this.restrictedModeChecker.get().isExitAllowed()) {
            return false;
        }
        for (PackageInfo packageInfo : this.packageEnumerator.get().getFilteredPackages(PackageEnumerator.PackageFilter.EXCLUDE_FULL_VERSIONS, 0)) {
            if (!this.isFirstPartyPackage(packageInfo.packageName)) continue;
            return true;
        }
        return false;
    }

    public boolean isFirstPartyPackage(String string) {
        if (!this.restrictedModeChecker.get().isExitAllowed()) {
            return false;
        }
        // A name that the enumerator does not report as a preloaded stub is rejected even if it
        // appears in the first-party set.
        if (!this.packageEnumerator.get().isPreloadedStub(string)) {
            return false;
        }
        // com.facebook.katana is accepted directly; it is also in firstPartyPackages, so the
        // result is the same either way.
        if ("com.facebook.katana".equals(string)) {
            return true;
        }
        return this.isInFirstPartySet(string);
    }

    /**
     * Null or empty names return false; otherwise this is an exact, case-sensitive membership test
     * with no restricted-mode or stub check, so com.facebook.katana.stub is not accepted here.
     */
    public boolean isInFirstPartySet(String string) {
        if (Strings.isNullOrEmpty(string)) {
            return false;
        }
        return FirstPartyPackages.firstPartyPackages.contains(string);
    }
}
