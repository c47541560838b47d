/*
 * Applies the same gate-then-load pattern to the static System.loadLibrary and System.load. No
 * Runtime instance is passed, so allowed loads go straight to System, and a refused name throws
 * NativeLibLoadingDisabledError before System is called.
 */
package com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.detours;

import android.annotation.SuppressLint;

import com.facebook.detour.annotation.Detour;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.gating.NativeLibLoadingGate;

@Nullsafe(Nullsafe.Mode.LOCAL)
@Detour
public class SystemDetour {
  @SuppressLint("MissingSoLoaderLibrary")
  public static void loadLibrary(String lib, int origRv) {
    if (!NativeLibLoadingGate.isLoadAllowed(lib)) {
      throw new NativeLibLoadingDisabledError();
    }
    System.loadLibrary(lib);
  }

  @SuppressLint("UnsafeDynamicallyLoadedCode")
  public static void load(String filePath, int origRv) {
    if (!NativeLibLoadingGate.isLoadAllowed(filePath)) {
      throw new NativeLibLoadingDisabledError();
    }
    System.load(filePath);
  }
}
