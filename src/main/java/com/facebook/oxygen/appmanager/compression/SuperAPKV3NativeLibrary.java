/*
 * Declares the same static native decompress, reference-APK decompress and error-log methods as
 * the v2 class, but backed by the superapk-v3-jni library named to the NativeLibrary base.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.soloader.NativeLibrary;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SuperAPKV3NativeLibrary extends NativeLibrary {

    public SuperAPKV3NativeLibrary() {
        super(ImmutableList.of("superapk-v3-jni"));
    }

    public static native void decompress(String diffApk, String output);

    public static native void decompress_with_ref_apk(String diffApk, String refApk, String output);

    public static native String getErrorLog();

    /**
     * Factory in the injector's create shape: it ignores all three arguments and returns a new
     * instance on every call.
     */
    public static final SuperAPKV3NativeLibrary create(int id, InjectionContext injector, Object obj) {
        return new SuperAPKV3NativeLibrary();
    }
}
