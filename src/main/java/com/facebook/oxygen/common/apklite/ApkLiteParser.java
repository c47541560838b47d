package com.facebook.oxygen.common.apklite;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Parses an apk file and extracts basic info, including signing certificates.
 *
 * <p>This implementation uses the internal PackageParser API via reflection where available.
 * However if reflection is not accessible, it falls back to using the public PackageManager API
 * which is more limited.
 */
@SuppressLint("PrivateApi")
public class ApkLiteParser {
    /**
     * Reads fields of the parser's result by name. getDeclaredField only searches the object's own
     * class. Any field lookup or access error propagates so that parse() can fall back to
     * PackageManager.
     */
    private static class ReflectedApkLite {
        private final Object parsedPackage;

        public ReflectedApkLite(final Object parsedPackage) {
            this.parsedPackage = parsedPackage;
        }

        /**
         * The only field read that is required: a null package name aborts with
         * ApkLiteParseException, and parse() does not catch it for fallback.
         */
        public String getPackageName() throws ApkLiteParseException, IllegalAccessException,
                NoSuchFieldException {
            final String value = readString(this.parsedPackage, "packageName");
            if (value != null) {
                return value;
            } else {
                throw new ApkLiteParseException("package name is null");
            }
        }

        public String getSplitName() throws IllegalAccessException, NoSuchFieldException {
            return readString(this.parsedPackage, "splitName");
        }

        public int getVersionCode() throws IllegalAccessException, NoSuchFieldException {
            return readInt(this.parsedPackage, "versionCode");
        }

        public int getRevisionCode() throws IllegalAccessException, NoSuchFieldException {
            if (Build.VERSION.SDK_INT >= 22) {
                return readInt(this.parsedPackage, "revisionCode");
            } else {
                return 0;
            }
        }

        /**
         * May return null when the field or signingDetails is null. The caller treats that as no
         * signatures.
         */
        public Signature[] getSignatures() throws IllegalAccessException, NoSuchFieldException {
            // Since API 28 the signatures are held by the signingDetails field.
            if (Build.VERSION.SDK_INT < 28) {
                return (Signature[]) readField(this.parsedPackage, "signatures");
            } else {
                final Object signingDetails = readField(this.parsedPackage, "signingDetails");
                return signingDetails == null ? null : (Signature[]) readField(signingDetails, "signatures");
            }
        }

        private static String readString(final Object instance, final String fieldName)
                throws IllegalAccessException, NoSuchFieldException {
            return (String) readField(instance, fieldName);
        }

        private static int readInt(final Object instance, final String fieldName)
                throws IllegalAccessException, NoSuchFieldException {
            final Field field = instance.getClass().getDeclaredField(fieldName);
            return field.getInt(instance);
        }

        private static Object readField(final Object instance, final String fieldName)
                throws IllegalAccessException, NoSuchFieldException {
            final Field field = instance.getClass().getDeclaredField(fieldName);
            return field.get(instance);
        }
    }

    private final PackageManager packageManager;

    public ApkLiteParser(final PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * Parse the apk and return an ApkLiteInfo object, or throw ApkLiteParseException.
     *
     * @param apkFile A file object representing the location of the base apk, or a single split
     *     apk.
     * @param collectSignatures Retrieve signing certificates.
     */
    public ApkLiteInfo parse(final File apkFile, final boolean collectSignatures) throws ApkLiteParseException, IOException {
        // Only reflection errors trigger the fallback. ApkLiteParseException and IOException from
        // the reflective path propagate as they are. An empty signature list with
        // collectSignatures set also reparses through PackageManager.
        try {
            final ApkLiteInfo info = parseApkLiteReflectively(apkFile, collectSignatures);
            if (!collectSignatures || !info.signatures.isEmpty()) {
                return info;
            }
            // Fall back to the public API if no signatures are present but signatures were requested.
            return parseWithPackageManager(apkFile, true /* collectSignatures = true */);
        } catch (final NoSuchMethodException
                       | IllegalAccessException
                       | InvocationTargetException
                       | ClassNotFoundException
                       | NoSuchFieldException e) {
            try {
                return parseWithPackageManager(apkFile, collectSignatures);
            } catch (final ApkLiteParseException stateException) {
                // Keeps the reflection error as the cause and the PackageManager message as the
                // text.
                throw new ApkLiteParseException(stateException.getMessage(), e);
            }
        }
    }

    /**
     * Parse the given apk using reflection to get access to the internal PackageParser.parseApkLite
     * API.
     *
     * @param apkFile A file object representing the location of the base apk, or a single split
     *     apk.
     * @param collectSignatures Retrieve signing certificates.
     */
    public ApkLiteInfo parseApkLiteReflectively(final File apkFile, final boolean collectSignatures)
            throws ApkLiteParseException, IOException, ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        final Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
        final Method parseApkLiteMethod = packageParserClass.getDeclaredMethod("parseApkLite",
                /* apkFile = */ File.class,
                /* flags = */ int.class);
        // collectSignatures decides both the parser flags and the flags passed to
        // getPackageArchiveInfo below.
        final int flags;
        if (!collectSignatures) {
            flags = 0; // 0 means do not collect certificates
        } else {
            // The flag for collecting certificates depends on the API level.
            if (Build.VERSION.SDK_INT >= 28) {
                flags = 0x00000020;
            } else {
                flags = 0x00000100;
            }
        }

        // A null receiver means parseApkLite is invoked as a static method.
        final Object parsedPackage = parseApkLiteMethod.invoke(/* obj = */ null, apkFile, flags);
        if (parsedPackage == null) {
            throw new ApkLiteParseException("Failed to parse: " + apkFile);
        }

        final ReflectedApkLite info = new ReflectedApkLite(parsedPackage);

        final Signature[] signatures = info.getSignatures();
        List<Signature> allSignatures = new ArrayList<>();
        if (signatures != null) {
            allSignatures.addAll(ImmutableList.copyOf(signatures));
        }

        // Used only for targetSdkVersion, which is 0 when the archive info or its applicationInfo
        // is missing.
        final PackageInfo packageInfo = this.packageManager.getPackageArchiveInfo(apkFile.getCanonicalPath(), flags);
        final int targetSdk = (packageInfo != null && packageInfo.applicationInfo != null) ? packageInfo.applicationInfo.targetSdkVersion : 0;

        // Signatures are read before the package name, so the null-name check only runs after
        // parsing has fully succeeded.
        return new ApkLiteInfo(info.getPackageName(), info.getSplitName(), info.getVersionCode(),
                info.getRevisionCode(), allSignatures, targetSdk);
    }

    /** Parse the given apk using the public PackageManager API. */
    public ApkLiteInfo parseWithPackageManager(final File apkFile, final boolean collectSignatures) throws ApkLiteParseException, IOException {
        final int flags;
        if (collectSignatures) {
            flags = PackageManager.GET_SIGNATURES;
        } else {
            flags = 0;
        }
        final PackageInfo info = this.packageManager.getPackageArchiveInfo(apkFile.getCanonicalPath(), flags);
        if (info == null) {
            throw new ApkLiteParseException("Invalid APK. " + describeZip(apkFile));
        }
        List<Signature> allSignatures = new ArrayList<>();
        if (info.signatures != null) {
            allSignatures.addAll(ImmutableList.copyOf(info.signatures));
        }
        return new ApkLiteInfo(info.packageName, /* splitName = */ null,
                info.versionCode, /* revisionCode = */ 0, allSignatures,
                info.applicationInfo.targetSdkVersion);
    }

    // For debugging
    protected String describeZip(final File file) throws IOException {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            int numEntries = 0;
            long uncompressedSize = 0L;
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                numEntries++;
                // getSize() is -1 for an entry of unknown size, which lowers the total. For
                // example, sizes 100, 200 and unknown give 299.
                uncompressedSize += entries.nextElement().getSize();
            }
            // Locale.US keeps the number format the same on every device.
            return String.format(Locale.US, "Zip is openable. Compressed size: %s. "
                            + "Uncompressed size: %s. Total entries: %s.",
                    file.length(), uncompressedSize, numEntries);
        } catch (final IOException e) {
            return "Failed to open apk file. " + e.toString();
        } finally {
            if (zip != null) {
                Closeables.close(zip, /* swallowIOException = */ true);
            }
        }
    }
}
