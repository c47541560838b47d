package com.facebook.oxygen.signing;

import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes hashes of signatures.
 */
public class SignatureHasher {
    /**
     * Computes the Base64 SHA-1 of the signature

     * @param signature The signature to compute the hash for
     * @return The hash
     */
    public static String getSignatureHash(Signature signature) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] signatureBytes = signature.toByteArray();
            messageDigest.update(signatureBytes, 0, signatureBytes.length);
            byte[] digest = messageDigest.digest();
            return toBase64(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required MessageDigest algorithm, so this rethrow turns an unexpected
            // checked exception into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    private static String toBase64(byte[] bytes) {
        // Flags 11 combine the Android Base64 constants URL_SAFE, NO_WRAP and NO_PADDING, so a
        // 20-byte SHA-1 digest becomes 27 characters.
        return Base64.encodeToString(bytes, 11);
    }
}
