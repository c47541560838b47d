/*
 * Wraps a SignatureVerifier built from a multimap in which each of three signatures maps to the
 * "*|all_packages|*" entry. refresh() reruns that verification through the package manager
 * whenever it is called.
 */
package com.facebook.oxygen.appmanager.configuration.attribution;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class SignatureWhitelist {
    private final SignatureVerifier verifier;

    public static final SignatureWhitelist create(InjectionContext context, Object unused) {
        return new SignatureWhitelist(
                FactorySettingsStorage.getInstance(context),
                SystemServiceModule.getPackageManager(context)
        );
    }

    /**
     * HashMultimap keeps one entry per distinct key-value pair, so two equal signatures would
     * collapse into a single entry.
     */
    private static Multimap<Signature, String> buildSignatureMap(FactorySettingsStorage factorySettings) {
        HashMultimap<Signature, String> map = HashMultimap.create();
        map.put(AppSignatures.primarySignature, "*|all_packages|*");
        map.put(AppSignatures.secondarySignature, "*|all_packages|*");
        map.put(SignatureSets.whitelistedSignature, "*|all_packages|*");
        return map;
    }

    public SignatureWhitelist(FactorySettingsStorage factorySettings, PackageManager packageManager) {
        verifier = new SignatureVerifier(buildSignatureMap(factorySettings), packageManager);
    }

    /**
     * Runs verify on every call. AttributionProvider calls this on each caller check.
     */
    public void refresh() {
        verifier.verify();
    }
}
