/*
 * Declares static native decompress entry points that take a diff path and an output path, with a
 * variant that also takes a reference APK path, plus a native error-log getter; the constructor
 * names the superapk-v2-jni library for the NativeLibrary base.
 */
package com.facebook.oxygen.appmanager.compression;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.soloader.NativeLibrary;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SuperAPKNativeLibrary extends NativeLibrary {

    public SuperAPKNativeLibrary() {
        super(ImmutableList.of("superapk-v2-jni"));
    }

    public static native void decompress(String diffApk, String output);

    public static native void decompress_with_ref_apk(String diffApk, String refApk, String output);

    public static native String getErrorLog();

    /**
     * Factory in the injector's create shape: it ignores all three arguments and builds a new
     * instance on every call.
     */
    public static final SuperAPKNativeLibrary create(int id, InjectionContext injector, Object obj) {
        return new SuperAPKNativeLibrary();
    }
}
