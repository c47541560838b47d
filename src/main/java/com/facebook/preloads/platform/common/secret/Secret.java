/*
 * Wraps a string so that printing it does not reveal it. Kind 0 secrets print as "***redacted***".
 * Kind 1, the transitional form, still prints the raw value but reports each such conversion
 * through ImplicitConversionReporter. The raw value is reached only through unwrap with a non-null
 * RedactionReason, and equality and hashing use the value alone.
 */
package com.facebook.preloads.platform.common.secret;

import android.text.TextUtils;

public final class Secret {
    private final String value;
    /**
     * 0 means redacted and 1 transitional; any other value makes toString throw.
     */
    private final int kind;

    /**
     * Each factory returns the same shared instance, whatever text it is given.
     */
    public static final class RedactionReason {
        private static final RedactionReason INSTANCE = new RedactionReason();

        private RedactionReason() {
        }

        public static RedactionReason of(String str) {
            return INSTANCE;
        }

        public static RedactionReason ofLegacy(String str) {
            return INSTANCE;
        }

        @Deprecated
        public static RedactionReason ofWithDetail(String str, String str2) {
            return INSTANCE;
        }
    }

    public static Secret fromString(String str) {
        return new Secret(str, 0);
    }

    public static boolean isNullOrEmpty(Secret secret) {
        return secret == null || secret.isEmpty();
    }

    public static Secret fromStringTransitional(String str) {
        return new Secret(str, 1);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(this.value);
    }

    public Secret toTransitional() {
        return this.kind == 1 ? this : fromStringTransitional(this.value);
    }

    /**
     * Example: concat("id=", fromString("42"), null) joins the raw values to "id=42null" and
     * returns a redacted secret. A null array gives a secret holding null.
     */
    public static Secret concat(Object... objArr) {
        if (objArr == null) {
            return fromString(null);
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Object obj : objArr) {
            Secret.appendValue(stringBuilder, obj);
        }
        return fromString(stringBuilder.toString());
    }

    public Secret(String str, int i) {
        this.value = str;
        this.kind = i;
    }

    public String toString() {
        switch (this.kind) {
            case 0:
                return "***redacted***";
            case 1:
                ImplicitConversionReporter.report();
                return String.valueOf(unwrap(RedactionReason.ofLegacy("Preserve existing behavior of implicit string conversion")));
            default:
                throw new IllegalArgumentException(String.valueOf(this.kind));
        }
    }

    public String unwrap(RedactionReason redactionReason) {
        if (redactionReason != null) {
            return this.value;
        }
        throw new IllegalArgumentException("Will not unwrap without an excuse");
    }

    /**
     * Secret values are appended raw rather than through toString, which would give
     * "***redacted***" or trigger a report.
     */
    private static void appendValue(StringBuilder stringBuilder, Object obj) {
        if (obj == null || obj.getClass() != Secret.class) {
            stringBuilder.append(obj);
        } else {
            stringBuilder.append(((Secret) obj).value);
        }
    }

    /**
     * Kind is not compared, so a redacted and a transitional secret with the same value are equal;
     * hashCode agrees by hashing only the value.
     */
    public boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Secret secret = (Secret) obj;
        if (this.value != null) {
            if (!this.value.equals(secret.value)) {
                z = false;
            }
        } else if (secret.value != null) {
            z = false;
        }
        return z;
    }

    public int hashCode() {
        return this.value != null ? this.value.hashCode() : 0;
    }
}
