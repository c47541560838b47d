package com.facebook.oxygen.common.verification;

import android.annotation.SuppressLint;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class VerificationResult {
    public final String message;
    public final boolean verified;

    private VerificationResult(boolean z, String str) {
        this.verified = z;
        this.message = str;
    }

    /**
     * success always carries the fixed message "Verified.", while failures carry caller text.
     */
    public static VerificationResult success() {
        return new VerificationResult(true, "Verified.");
    }

    public static VerificationResult failure(String str) {
        return new VerificationResult(false, str);
    }

    @SuppressLint({"StringFormatUse"})
    public static VerificationResult formattedFailure(String str, Object... objArr) {
        // A null locale applies no localization, so digits and separators ignore the device
        // locale.
        return new VerificationResult(false, String.format(null, str, objArr));
    }
}
