/*
 * Decides whether a package is signed by a known certificate. The constructor merges several
 * signature groups into one fixed list. isTrustedPackage reads the package's signatures from
 * PackageManager and accepts only a single signature that appears in that list.
 */
package com.facebook.oxygen.appmanager.ui.autostart;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

public class SignatureChecker {
    private final ImmutableList<Signature> trustedSignatures;
    private final Provider<PackageManager> packageManager;
    private InjectionContext scope;

    public static final SignatureChecker create(InjectionContext injector, Object object) {
        // The injector is current only while the checker is being constructed.
        try {
            InjectorRegistry.enterScope(injector);
            return new SignatureChecker(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    SignatureChecker(InjectionContext injector) {
        this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.scope);
        this.scope = new InjectionContext(0, injector);
        // The groups are merged through a set, so a certificate that appears in several groups is
        // stored once before being frozen into the list.
        Set<Signature> signatureSet = new HashSet<>();
        signatureSet.addAll(SignatureSets.FIRST_PARTY_SIGNATURES);
        signatureSet.addAll(SignatureSets.INTERNAL_SIGNATURES);
        signatureSet.add(SignatureSets.PRELOAD_SIGNATURE);
        signatureSet.add(SignatureSets.INSTALLER_SIGNATURE);
        signatureSet.add(SignatureSets.PLATFORM_SIGNATURE);
        this.trustedSignatures = ImmutableList.copyOf(signatureSet);
    }

    public boolean isTrustedPackage(String packageName) {
        try {
            // 64 is PackageManager.GET_SIGNATURES. Without it, info.signatures is not filled.
            PackageInfo info = this.packageManager.get().getPackageInfo(packageName, 64);
            // Only packages signed by exactly one certificate are accepted.
            if (info.signatures == null || info.signatures.length == 0 || info.signatures.length > 1) {
                return false;
            }
            // The lookup compares the certificate with Signature.equals, which compares the
            // signature bytes.
            return this.trustedSignatures.contains(info.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is treated as untrusted rather than raising an
            // error.
            return false;
        }
    }
}
