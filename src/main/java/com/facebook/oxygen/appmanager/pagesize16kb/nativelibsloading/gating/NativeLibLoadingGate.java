package com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.gating;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.pagesizeprovider.PageSizeProvider;

/**
 * Native libraries built for 4 KB pages cannot be loaded on a device with 16 KB pages, so the
 * detours refuse every load there.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class NativeLibLoadingGate {
  private NativeLibLoadingGate() {}

  public static boolean isLoadAllowed(String lib) {
    return PageSizeProvider.getPageSize() != PageSizeProvider.PageSize.PS_16KB;
  }
}
