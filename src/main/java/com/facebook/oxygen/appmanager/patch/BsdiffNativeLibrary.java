/*
 * Loads the "bsdiff" native library through NativeLibrary and exposes its patch entry point, which
 * takes the old, patch and new file paths. getInstance builds a new object on each call.
 */
package com.facebook.oxygen.appmanager.patch;

import com.facebook.inject.InjectionContext;
import com.facebook.soloader.NativeLibrary;
import com.google.common.collect.ImmutableList;

import javax.inject.Inject;

public class BsdiffNativeLibrary extends NativeLibrary {

  public static native void patch(String oldPath, String patchPath, String newPath);

  private static BsdiffNativeLibrary createInstance(InjectionContext injector) {
    return new BsdiffNativeLibrary();
  }

  @Inject
  public BsdiffNativeLibrary() {
    super(ImmutableList.of("bsdiff"));
  }

  public static BsdiffNativeLibrary getInstance(InjectionContext injector) {
    return createInstance(injector);
  }
}
