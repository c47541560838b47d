/*
 * Builds constant android Signature objects at class initialization from certificate strings held
 * in CertificateStrings, either as sets parsed from comma-separated lists or as single signatures.
 * Set entries go through toSignatures, which logs and skips strings the Signature constructor
 * rejects, while single signatures are constructed directly. putAllKeys is a separate helper for
 * filling a Guava Multimap.
 */
package com.facebook.oxygen.common.signatures;

import android.content.pm.Signature;

import com.facebook.debug.log.DebugLogger;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Collection;

public final class SignatureSets {
    /**
     * Logging tag for toSignatures; declared first so it is set before any set below is converted.
     */
    private static final Class<?> tag = SignatureSets.class;
    /**
     * Splitting on commas and copying into an ImmutableSet drops duplicate strings and keeps
     * first-seen order.
     */
    public static final ImmutableSet<String> FIRST_CERTIFICATES = parseSet(CertificateStrings.FIRST);
    /**
     * Static fields initialize top to bottom, so each signature set must stay below the string set
     * it reads, or it would read null.
     */
    public static final ImmutableSet<Signature> FIRST_SIGNATURES = toSignatures(SignatureSets.FIRST_CERTIFICATES);
    public static final ImmutableSet<String> SECOND_CERTIFICATES = parseSet(CertificateStrings.SECOND);
    public static final ImmutableSet<Signature> SECOND_SIGNATURES = toSignatures(SignatureSets.SECOND_CERTIFICATES);
    public static final ImmutableSet<String> THIRD_CERTIFICATES = parseSet(CertificateStrings.THIRD);
    public static final ImmutableSet<Signature> THIRD_SIGNATURES = toSignatures(SignatureSets.THIRD_CERTIFICATES);
    public static final String FOURTH_CERTIFICATE = CertificateStrings.FOURTH;
    /**
     * Built without the skip-on-error path, so a rejected string here fails class initialization
     * with ExceptionInInitializerError.
     */
    public static final Signature FOURTH_SIGNATURE = new Signature(SignatureSets.FOURTH_CERTIFICATE);
    public static final ImmutableSet<String> FIFTH_CERTIFICATES = parseSet(CertificateStrings.FIFTH);
    public static final ImmutableSet<Signature> FIFTH_SIGNATURES = toSignatures(SignatureSets.FIFTH_CERTIFICATES);
    public static final ImmutableSet<String> SIXTH_CERTIFICATES = parseSet(CertificateStrings.SIXTH);
    public static final ImmutableSet<Signature> SIXTH_SIGNATURES = toSignatures(SignatureSets.SIXTH_CERTIFICATES);
    public static final String SEVENTH_CERTIFICATE = CertificateStrings.SEVENTH;
    public static final Signature SEVENTH_SIGNATURE = new Signature(SignatureSets.SEVENTH_CERTIFICATE);
    public static final String EIGHTH_CERTIFICATE = CertificateStrings.EIGHTH;
    public static final Signature EIGHTH_SIGNATURE = new Signature(SignatureSets.EIGHTH_CERTIFICATE);
    public static final String NINTH_CERTIFICATE = CertificateStrings.NINTH;
    public static final Signature NINTH_SIGNATURE = new Signature(SignatureSets.NINTH_CERTIFICATE);

    // The sets and signatures under the names their callers read, from CertificateStrings.
    public static final ImmutableSet<Signature> APP_SIGNATURES = toSignatures(parseSet(CertificateStrings.APP_LIST));
    /**
     * These keep only the converted signatures; the parsed string sets are not stored.
     */
    public static final ImmutableSet<Signature> SYSTEM_SIGNATURES = toSignatures(parseSet(CertificateStrings.SYSTEM_LIST));
    public static final ImmutableSet<Signature> FIRST_PARTY_SIGNATURES = toSignatures(parseSet(CertificateStrings.FIRST_PARTY_LIST));
    public static final ImmutableSet<Signature> INTERNAL_SIGNATURES = toSignatures(parseSet(CertificateStrings.INTERNAL_LIST));
    public static final ImmutableSet<Signature> DEV_TEST_SIGNATURES = toSignatures(parseSet(CertificateStrings.DEV_TEST_LIST));
    /**
     * Single signatures are constructed directly, so any rejected string fails initialization of
     * the whole class.
     */
    public static final Signature APP_MANAGER_SIGNATURE = new Signature(CertificateStrings.APP_MANAGER);
    public static final Signature APP_SIGNATURE = new Signature(CertificateStrings.APP);
    public static final Signature INSTALLER_SIGNATURE = new Signature(CertificateStrings.INSTALLER);
    public static final Signature STORE_SIGNATURE = new Signature(CertificateStrings.STORE);
    public static final Signature TOOL_SIGNATURE = new Signature(CertificateStrings.TOOL);
    public static final Signature PRELOAD_SIGNATURE = new Signature(CertificateStrings.PRELOAD);
    public static final Signature PLATFORM_SIGNATURE = new Signature(CertificateStrings.PLATFORM);
    public static final Signature INSTALLED_APPS_SIGNATURE = new Signature(CertificateStrings.INSTALLED_APPS);
    public static final Signature APK_SIGNATURE = new Signature(CertificateStrings.APK);
    public static final Signature TSB_SIGNATURE = new Signature(CertificateStrings.TSB);
    public static final Signature XAC_COMP_SIGNATURE = new Signature(CertificateStrings.XAC_COMP);
    public static final Signature OLD_SIGNATURE = new Signature(CertificateStrings.OLD);
    public static final Signature NEW_SIGNATURE = new Signature(CertificateStrings.NEW);
    public static final Signature OLD_DEBUG_SIGNATURE = new Signature(CertificateStrings.OLD_DEBUG);
    public static final Signature NEW_DEBUG_SIGNATURE = new Signature(CertificateStrings.NEW_DEBUG);
    public static final Signature UPDATE_ONLY_SIGNATURE = new Signature(CertificateStrings.UPDATE_ONLY);
    public static final Signature whitelistedSignature = new Signature(CertificateStrings.WHITELISTED);

    private static ImmutableSet<String> parseSet(String str) {
        // String.split drops trailing empty strings, so a trailing comma adds no entry.
        return ImmutableSet.copyOf(str.split(","));
    }

    private static ImmutableSet<Signature> toSignatures(Collection<String> collection) {
        ImmutableSet.Builder<Signature> builder = ImmutableSet.builder();
        for (String str : collection) {
            try {
                // A bad string is logged and left out, so the set may hold fewer signatures than
                // the list had entries.
                builder.add(new Signature(str));
            } catch (IllegalArgumentException e) {
                DebugLogger.error(tag, e, "%s is not a valid certificate string", str);
            }
        }
        return builder.build();
    }

    /**
     * Calls target.put once for each element of iterable, always with the same v.
     */
    public static <K, V> void putAllKeys(Multimap<K, V> target, Iterable<K> iterable, V v) {
        // Whether repeated keys add repeated pairs depends on the Multimap kind; a SetMultimap
        // keeps one.
        for (K k : iterable) {
            target.put(k, v);
        }
    }
}
