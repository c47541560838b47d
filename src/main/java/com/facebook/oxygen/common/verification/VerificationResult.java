/*
 * Immutable outcome of a verification, a verified flag plus a message, created only through the
 * static factories because the constructor is private.
 */
package com.facebook.oxygen.common.verification;

import android.annotation.SuppressLint;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class VerificationResult {
    public final String message;
    public final boolean verified;

    private VerificationResult(boolean verified, String message) {
        this.verified = verified;
        this.message = message;
    }

    public static VerificationResult success() {
        return new VerificationResult(true, "Verified.");
    }

    public static VerificationResult failure(String message) {
        return new VerificationResult(false, message);
    }

    @SuppressLint({"StringFormatUse"})
    public static VerificationResult formattedFailure(String format, Object... args) {
        // A null Locale applies no localization, so formattedFailure("size %d", 5) yields the
        // message "size 5" whatever the device locale.
        return new VerificationResult(false, String.format(null, format, args));
    }
}
