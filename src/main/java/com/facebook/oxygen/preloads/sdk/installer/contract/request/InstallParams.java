/*
 * Holds the settings for one install session as protocol-level codes. The defaults are a full
 * install, no flags, internal-only location, unknown reason and size -1. The nested classes define
 * those codes and map each one to the matching Android platform value through their
 * PROTOCOL_TO_NATIVE_MAP. They also turn a code back into readable text via reflection for
 * toString. InstallParamsBundler reads the getters into a Bundle, and InstallRequest carries one
 * instance per request.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

@TargetApi(21)
public class InstallParams {

    /**
     * Set only by a constructor: the public one fixes it at 1, and the package-private one lets
     * same-package code choose.
     */
    private final int protocolVersion;
    /**
     * Holds an InstallMode code, not a PackageInstaller value; the translation goes through
     * InstallMode.PROTOCOL_TO_NATIVE_MAP.
     */
    private int installMode = InstallMode.FULL_INSTALL;
    /**
     * A bit set of InstallFlags values; 0 means no flags and is described as "0x0".
     */
    private long installFlags = 0;
    private int installLocation = InstallLocation.INTERNAL_ONLY;
    private int installReason = InstallReason.UNKNOWN;
    /**
     * -1 is the default when no size is given, and it is written to the bundle as is.
     */
    private long size = -1;
    private String packageName;
    private Bitmap appIcon;
    private String appLabel;
    private Uri originatingUri;
    /**
     * 0 is the default originating uid and is always written to the bundle, unlike the URIs, which
     * are left out when null.
     */
    private int originatingUid = 0;
    private Uri referrerUri;

    InstallParams(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public InstallParams() {
        this(1);
    }

    /** Get protocol version for this parameters' bundle. */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Set install mode of this install.
     *
     * @see InstallMode
     */
    public void setInstallMode(int mode) {
        // Any int is stored unchecked; an unknown value only shows up as bare hex in toString.
        installMode = mode;
    }

    public int getInstallMode() {
        return installMode;
    }

    public long getInstallFlags() {
        return installFlags;
    }

    public void setInstallFlags(long installFlags) {
        this.installFlags = installFlags;
    }

    public int getInstallLocation() {
        return this.installLocation;
    }

    public int getInstallReason() {
        return this.installReason;
    }

    public long getSize() {
        return size;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public Uri getOriginatingUri() {
        return originatingUri;
    }

    public int getOriginatingUid() {
        return originatingUid;
    }

    public Uri getReferrerUri() {
        return referrerUri;
    }

    /** Returns the name of the int constant in clazz with the given value, with its hex form. */
    private static String describeConstant(Class<?> clazz, int value) {
        String name = null;

        // Scanning goes on after a match, so if two constants shared a value the last one seen
        // would win.
        for (Field field : clazz.getDeclaredFields()) {
            try {
                // Together, static, final and int pick out the code constants and skip fields such
                // as PROTOCOL_TO_NATIVE_MAP. field.get(null) works because the field is static,
                // and its boxed Integer is compared with the boxed value.
                if (Modifier.isStatic(field.getModifiers())
                        && Modifier.isFinal(field.getModifiers())
                        && field.getType() == int.class
                        && field.get(null).equals(value)) {
                    name = field.getName();
                }
            } catch (IllegalAccessException e){
                // stop looking; the hex value is still returned
                break;
            }
        }

        // Example: InstallLocation 0x00030000 gives "INTERNAL_ONLY (0x30000)", while an unmatched
        // 7 gives just "0x7".
        String hex = "0x" + Integer.toHexString(value);
        return name == null ? hex : name + " (" + hex + ")";
    }

    @Override
    public String toString() {
        // Codes are printed through the describe helpers, and the icon only as true or false, so
        // the log line never holds the bitmap.
        return MoreObjects.toStringHelper(this)
                .add("mode", InstallMode.describe(installMode))
                .add("flags", InstallFlags.describe(installFlags))
                .add("location", InstallLocation.describe(installLocation))
                .add("reason", InstallReason.describe(installReason))
                .add("size", size)
                .add("package_name", packageName)
                .add("app_icon", (appIcon != null))
                .add("app_label", appLabel)
                .add("orig_uri", originatingUri)
                .add("orig_uid", originatingUid)
                .add("ref_uri", referrerUri)
                .toString();
    }

    public static class InstallMode {
        public static final int FULL_INSTALL = 0x00001000;
        public static final int INHERIT_EXISTING = 0x00002000;
        /**
         * A BiMap, so inverse() can also map a platform mode back to its protocol code; keys and
         * values must both be unique or building it fails.
         */
        static final ImmutableBiMap<Integer, Integer> PROTOCOL_TO_NATIVE_MAP =
                ImmutableBiMap.of(
                        FULL_INSTALL, PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                        INHERIT_EXISTING, PackageInstaller.SessionParams.MODE_INHERIT_EXISTING);

        public static String describe(int mode) {
            return describeConstant(InstallMode.class, mode);
        }
    }

    public static class InstallFlags {
        @Deprecated
        public static final long EXTERNAL = 0x0000010000000000L;
        public static final long INTERNAL = 0x0000020000000000L;
        public static final long INSTANT_APP = 0x0000040000000000L;
        public static final long FULL_APP = 0x0000080000000000L;
        public static final long ALL_USERS = 0x0000100000000000L;
        public static final long DONT_KILL_APP = 0x0000400000000000L;
        public static final long FORCE_PERMISSION_PROMPT = 0x0000200000000000L;
        @Deprecated
        public static final long FORWARD_LOCK = 0x0000800000000000L;
        public static final long REPLACE_EXISTING = 0x0001000000000000L;
        /**
         * Each protocol flag maps to a numeric platform install flag; the builder rejects a
         * repeated key.
         */
        @SuppressLint("Deprecated")
        static final ImmutableMap<Long, Integer> PROTOCOL_TO_NATIVE_MAP =
                ImmutableMap.<Long, Integer>builder()
                        .put(EXTERNAL, 8)
                        .put(INTERNAL, 16)
                        .put(INSTANT_APP, 2048)
                        .put(FULL_APP, 16384)
                        .put(ALL_USERS, 64)
                        .put(FORCE_PERMISSION_PROMPT, 1024)
                        .put(DONT_KILL_APP, 4096)
                        .put(FORWARD_LOCK, 1)
                        .put(REPLACE_EXISTING, 2)
                        .build();

        public static String describe(long flags) {
            // Bits are cleared from this copy as constants match, so whatever is left at the end
            // counts as unknown.
            long allRemaining = flags;

            StringBuilder sb = new StringBuilder();

            boolean errors = false;

            List<Field> constants = Lists.newArrayList(InstallFlags.class.getDeclaredFields());

            // Sorting by name fixes the output order, giving INTERNAL|REPLACE_EXISTING rather than
            // whatever order reflection returns.
            Collections.sort(constants, new FieldNameComparator());

            for (Field constant : constants) {
                // Only static final long fields count; PROTOCOL_TO_NATIVE_MAP is an ImmutableMap
                // and is skipped.
                if (!(Modifier.isStatic(constant.getModifiers())
                        && Modifier.isFinal(constant.getModifiers()))
                        || constant.getType() != Long.TYPE) {
                    continue;
                }

                try {
                    long value = constant.getLong(null);
                    // Any overlapping bit counts as a match, and the matched bits are then
                    // removed, so no bit is named twice.
                    if ((allRemaining & value) != 0) {
                        sb.append(constant.getName()).append("|");
                        allRemaining &= ~value;
                    }
                } catch (IllegalAccessException e) {
                    // A field that can't be read is noted and the rest are still tried; the
                    // failure marker is appended at the end.
                    errors = true;
                }
            }

            // Example: 0x1 matches no constant, so the text becomes "UNKNOWN_FLAGS (0x1)".
            if (allRemaining != 0) {
                sb.append("UNKNOWN_FLAGS|");
            }

            if (errors) {
                sb.append("!!!HAD-FAILURES!!!|");
            }

            // trim the trailing |
            if (sb.length() > 0) {
                // Every name and marker ends in |, so dropping the last character leaves a plain
                // separator list.
                sb.deleteCharAt(sb.length() - 1);
            }

            String hex = "0x" + Long.toHexString(flags);
            // Example: INTERNAL|REPLACE_EXISTING, value 0x0001020000000000, gives
            // "INTERNAL|REPLACE_EXISTING (0x1020000000000)", while flags 0 give just "0x0".
            return sb.length() > 0 ? sb.toString() + " (" + hex + ")" : hex;
        }
    }

    public static class InstallLocation {
        public static final int UNSPECIFIED = 0x00010000;
        public static final int AUTO = 0x00020000;
        public static final int INTERNAL_ONLY = 0x00030000;
        public static final int PREFER_EXTERNAL = 0x00040000;
        /**
         * UNSPECIFIED has no platform constant and maps to -1.
         */
        static final ImmutableMap<Integer, Integer> PROTOCOL_TO_NATIVE_MAP =
                ImmutableMap.<Integer, Integer>builder()
                        .put(UNSPECIFIED, -1)
                        .put(AUTO, PackageInfo.INSTALL_LOCATION_AUTO)
                        .put(INTERNAL_ONLY, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY)
                        .put(PREFER_EXTERNAL, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)
                        .build();

        public static String describe(int mode) {
            return describeConstant(InstallLocation.class, mode);
        }
    }

    public static class InstallReason {
        public static final int UNKNOWN = 0x00100000;
        public static final int POLICY = 0x00200000;
        public static final int DEVICE_RESTORE = 0x00300000;
        public static final int DEVICE_SETUP = 0x00400000;
        public static final int USER = 0x00500000;
        /**
         * PackageManager's INSTALL_REASON values are compile-time int constants copied into this
         * class, so referencing them does not call into a newer API at run time.
         */
        @SuppressLint("InlinedApi")
        static final ImmutableMap<Integer, Integer> PROTOCOL_TO_NATIVE_MAP =
                ImmutableMap.<Integer, Integer>builder()
                        .put(UNKNOWN, PackageManager.INSTALL_REASON_UNKNOWN)
                        .put(POLICY, PackageManager.INSTALL_REASON_POLICY)
                        .put(DEVICE_RESTORE, PackageManager.INSTALL_REASON_DEVICE_RESTORE)
                        .put(DEVICE_SETUP, PackageManager.INSTALL_REASON_DEVICE_SETUP)
                        .put(USER, PackageManager.INSTALL_REASON_USER)
                        .build();

        public static String describe(int mode) {
            return describeConstant(InstallReason.class, mode);
        }
    }
}
