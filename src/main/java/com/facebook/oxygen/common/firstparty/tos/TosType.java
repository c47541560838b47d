/*
 * Maps a package to the terms of service that apply to it, WhatsApp packages to WA_TOS and all
 * others to META_TOS. It also locates each type's local file inside the app-private
 * restricted_mode directory. Each constant records whether viewing its terms requires leaving
 * restricted mode, and getExitingRestrictedModeTosTypes selects types by that flag.
 */
package com.facebook.oxygen.common.firstparty.tos;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.firstparty.packages.FirstPartyPackageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Categorizes the different types of tos; each type has its own local tos file.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum TosType {
  META_TOS("unrestricted.mode", true /* isRestrictedModeExitingTos */),
  WA_TOS("whatsapp.tos", false /* isRestrictedModeExitingTos */),
  ;

  private static final String TOS_FILES_DIR = "restricted_mode";

  /**
   * Any package not recognised as WhatsApp, including unknown ones, falls back to META_TOS.
   */
  public static TosType fromPackageName(String packageName) {
    if (FirstPartyPackageFilter.isWhatsAppPackage(packageName)) {
      return WA_TOS;
    }
    return META_TOS;
  }

  private final String mLocalTosPath;
  // whether the user viewing the tos of this type must exit restricted mode to get to it
  private final boolean mIsRestrictedModeExitingTos;

  TosType(String localTosPath, boolean isRestrictedModeExitingTos) {
    mLocalTosPath = localTosPath;
    mIsRestrictedModeExitingTos = isRestrictedModeExitingTos;
  }

  /**
   * Context.getDir creates the restricted_mode directory if it is missing, but the returned tos
   * file itself may not exist yet.
   */
  public File getLocalTosFile(Context context) {
    return new File(context.getDir(TOS_FILES_DIR, Context.MODE_PRIVATE), mLocalTosPath);
  }

  public boolean getIsRestrictedModeExitingTos() {
    return mIsRestrictedModeExitingTos;
  }

  /**
   * Calling equals on the constant makes a null argument return false.
   */
  public static boolean isWhatsapp(TosType tosType) {
    return WA_TOS.equals(tosType);
  }

  /**
   * Returns a new list in declaration order; with the current constants it holds only META_TOS.
   */
  public static List<TosType> getExitingRestrictedModeTosTypes() {
    List<TosType> exitingRestrictedModeTosTypes = new ArrayList<>();
    for (TosType tosType : TosType.values()) {
      if (tosType.getIsRestrictedModeExitingTos()) {
        exitingRestrictedModeTosTypes.add(tosType);
      }
    }

    return exitingRestrictedModeTosTypes;
  }
}
