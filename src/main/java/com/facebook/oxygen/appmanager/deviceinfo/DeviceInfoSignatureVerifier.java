/*
 * Signature verifier set up to accept the app-manager signing certificate paired with the SDK
 * package name, checked through the injected PackageManager.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class DeviceInfoSignatureVerifier extends SignatureVerifier {
    private static final String PACKAGE_NAME = SdkConstants.PACKAGE_NAME;

    public static final DeviceInfoSignatureVerifier create(InjectionContext injector, Object obj) {
        // Injector entry point; it only supplies the PackageManager.
        return new DeviceInfoSignatureVerifier(SystemServiceModule.getPackageManager(injector));
    }

    /**
     * Built fresh for every instance. It is a multimap, so one signature could map to several
     * packages, though only one pair is added here.
     */
    static Multimap<Signature, String> buildSignatureMap() {
        Multimap<Signature, String> map = HashMultimap.create();
        map.put(SignatureSets.APP_MANAGER_SIGNATURE, PACKAGE_NAME);
        return map;
    }

    public DeviceInfoSignatureVerifier(PackageManager pm) {
        super(buildSignatureMap(), pm);
    }
}
