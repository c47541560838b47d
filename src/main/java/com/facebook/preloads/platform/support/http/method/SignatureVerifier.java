/*
 * Checks Ed25519 signatures on server responses using the EdDSA provider from the net.i2p library.
 * verify registers that provider at the highest priority when no provider named EdDSA is
 * installed, builds the public key from X.509-encoded bytes on first use, and checks a Base64
 * signature over the response text with the nonce appended. Provider registration and key loading
 * are synchronized, so concurrent calls build the key only once.
 */
package com.facebook.preloads.platform.support.http.method;

import android.util.Base64;

import com.facebook.inject.InjectionContext;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import net.i2p.crypto.eddsa.EdDSASecurityProvider;

public class SignatureVerifier {
    // X.509-encoded Ed25519 public key used to verify server responses.
    private static final byte[] publicKeyBytes = {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private PublicKey publicKey;

    public static final SignatureVerifier createInstance(InjectionContext injector, Object obj) {
        return new SignatureVerifier();
    }

    /**
     * Protected so a subclass can supply different key bytes; they are read only once, on the
     * first loadPublicKey call, because the key is then cached.
     */
    protected byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    /**
     * The signed message is the body followed by the nonce in decimal, e.g. body {} with nonce 42
     * gives "{}42", encoded with the platform default charset. Returns false on a mismatch; a
     * malformed Base64 signature throws before the try block, and any other failure is rethrown
     * unchecked, naming the provider engine when a Signature was obtained.
     */
    public boolean verify(String str, String str2, long j) {
        registerProvider();
        byte[] signatureBytes = Base64.decode(str2, 0);
        String str3 = str + j;
        Signature signature = null;
        try {
            signature = Signature.getInstance("NONEwithEdDSA");
            signature.initVerify(loadPublicKey());
            signature.update(str3.getBytes());
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            if (signature != null) {
                throw new RuntimeException("Using engine " + signature.getProvider().getName(), e);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Caches the key in a field, so later calls skip parsing.
     */
    private synchronized PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (this.publicKey == null) {
            this.publicKey = KeyFactory.getInstance("EdDSA").generatePublic(new X509EncodedKeySpec(getPublicKeyBytes()));
        }
        return this.publicKey;
    }

    /**
     * Position 1 puts this provider ahead of installed ones, so the EdDSA algorithm lookups in
     * verify and loadPublicKey resolve to it.
     */
    private synchronized void registerProvider() {
        if (Security.getProvider("EdDSA") == null) {
            Security.insertProviderAt(new EdDSASecurityProvider(), 1);
        }
    }
}
