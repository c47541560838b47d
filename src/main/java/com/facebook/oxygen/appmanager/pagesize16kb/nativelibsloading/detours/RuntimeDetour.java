/*
 * Intercepts Runtime.loadLibrary and Runtime.load. Each asks NativeLibLoadingGate whether the name
 * or path may load and, if not, throws NativeLibLoadingDisabledError before anything is loaded.
 * Because that error extends UnsatisfiedLinkError, callers that already catch link failures handle
 * a refusal the same way, while allowed requests go to the original Runtime.
 */
package com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.detours;

import android.annotation.SuppressLint;

import com.facebook.detour.annotation.Detour;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.gating.NativeLibLoadingGate;

/** Detours for Runtime native library loading that refuse libraries the gate does not allow. */
@Nullsafe(Nullsafe.Mode.LOCAL)
@Detour
public class RuntimeDetour {
  @SuppressLint("MissingSoLoaderLibrary")
  public static void loadLibrary(Runtime originalRuntime, String lib, int origRv) {
    // The gate sees the short library name here, but a full file path in load below.
    if (!NativeLibLoadingGate.isLoadAllowed(lib)) {
      throw new NativeLibLoadingDisabledError();
    }
    originalRuntime.loadLibrary(lib);
  }

  @SuppressLint("UnsafeDynamicallyLoadedCode")
  public static void load(Runtime originalRuntime, String filePath, int origRv) {
    if (!NativeLibLoadingGate.isLoadAllowed(filePath)) {
      throw new NativeLibLoadingDisabledError();
    }
    originalRuntime.load(filePath);
  }
}
