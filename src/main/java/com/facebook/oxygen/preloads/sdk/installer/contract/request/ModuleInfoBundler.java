/*
 * Turns one InstallModuleInfo into a Bundle, with its signatures in a nested bundle keyed by
 * signature type name.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

public class ModuleInfoBundler {
    public static Bundle toBundle(InstallModuleInfo moduleInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt(
                "protocol_version",
                moduleInfo.getProtocolVersion());
        bundle.putString(
                "name",
                moduleInfo.getName());
        Uri uri = moduleInfo.getUri();
        // Fails with IllegalArgumentException before artifact_uri is written, and the partly
        // filled bundle is dropped.
        if (uri == null) {
            throw new IllegalArgumentException("Module URI cannot be null.");
        }
        bundle.putString(
                "artifact_uri", uri.toString());
        Bundle signatures = new Bundle();
        for (Map.Entry<InstallModuleInfo.SignatureType, byte[]> entry :
                moduleInfo.getSignatures().entrySet()) {
            InstallModuleInfo.SignatureType type = entry.getKey();
            byte[] signature = entry.getValue();
            // Keys are the wire names such as "V2COMPAT", which SignatureType.fromName maps back
            // to the enum.
            signatures.putByteArray(type.getTypeName(), signature);
        }
        bundle.putBundle(
                "external_signatures", signatures);
        return bundle;
    }
}
