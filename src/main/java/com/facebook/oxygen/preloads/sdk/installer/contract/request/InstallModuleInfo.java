/*
 * Describes one module of an install request: a required name, the artifact URI and any signatures
 * keyed by their type. Callers build it, call setUri and putSignature, and pass it to
 * InstallRequest.setModules. ModuleInfoBundler later flattens it and refuses a module whose URI
 * was never set.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class InstallModuleInfo {
    /** The signature type for the module. */
    public enum SignatureType {
        /** Ozone signature. */
        OZONE("OZONE", 1),
        /** Full hash signature. */
        FULL_HASH("FULL", 1),
        /** V2-compatible signature. */
        V2_COMPATIBLE("V2COMPAT", 1);

        private final int mProtocolVersion;
        private final String mTypeName;

        SignatureType(String typeName, int forProtocolVersion) {
            mProtocolVersion = forProtocolVersion;
            mTypeName = typeName;
        }

        public String getTypeName() {
            return mTypeName;
        }

        /**
         * Matches on the wire name such as "FULL", not on the enum constant name, and returns null
         * when nothing matches.
         */
        public static SignatureType fromName(String name) {
            for (SignatureType type : SignatureType.values()) {
                if (type.getTypeName().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final int protocolVersion;
    private final String name;
    private final Map<SignatureType, byte[]> signatures = new HashMap<>();
    private Uri uri;

    InstallModuleInfo(int protocolVersion, String moduleName) {
        // A null module name fails here with NullPointerException; the name is the key in
        // InstallRequest's module map.
        Preconditions.checkNotNull(moduleName);

        this.protocolVersion = protocolVersion;
        this.name = moduleName;
    }

    public InstallModuleInfo(String moduleName) {
        this(1, moduleName);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Map<SignatureType, byte[]> getSignatures() {
        // Copies the map but not the byte arrays, so callers can add or remove entries without
        // touching this object while still sharing the arrays.
        return new HashMap<>(signatures);
    }

    public void putSignature(SignatureType signatureType, byte[] signature) {
        // One signature per type; putting the same type again replaces the earlier bytes.
        signatures.put(signatureType, signature);
    }

    @Override
    public String toString() {
        // Only the signature types are printed, never the signature bytes.
        return MoreObjects.toStringHelper("ModuleInfo")
                .add("protocolVersion", protocolVersion)
                .add("name", name)
                .add("uri", uri)
                .add("signatures", signatures.keySet())
                .toString();
    }
}
