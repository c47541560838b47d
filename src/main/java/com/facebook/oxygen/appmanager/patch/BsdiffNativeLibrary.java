package com.facebook.oxygen.appmanager.patch;

import com.facebook.inject.InjectorLike;
import com.facebook.soloader.q;
import com.google.common.collect.ch;

import javax.inject.Inject;

public class BsdiffNativeLibrary extends q {

  public static native void patch(String oldPath, String patchPath, String newPath);

  private static BsdiffNativeLibrary createInstance(InjectorLike injector) {
    return new BsdiffNativeLibrary();
  }

  @Inject
  public BsdiffNativeLibrary() {
    super(ch.a("bsdiff"));
  }

  public static BsdiffNativeLibrary getInstance(InjectorLike injector) {
    return createInstance(injector);
  }
}
