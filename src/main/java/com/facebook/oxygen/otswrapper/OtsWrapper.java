package com.facebook.oxygen.otswrapper;

import android.content.Context;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.concurrent.Future;

/**
 * Wrapper class for app manager internal stuff.
 */
public class OtsWrapper {

  /**
   * Callers reporting a version below this are rejected by isSupportedVersion, so raising it drops
   * older callers.
   */
  public static final int VERSION = 5;

  /**
   * gives the ability to discover if this is an internal build
   * of app manager.
   */
  public static boolean isInternalBuild() {
    return DebugFlags.isInternalBuild();
  }

  public static Future<?> checkUpdatesFuture(Context context) {
    // Callers can wait on the returned future for the check to finish.
    return UpdateServiceClient.getInstance(ServiceLocator.get(context), null).checkUpdates();
  }

  /**
   * Indicates whether or not there is a transient update available.
   *
   * @param context Context of caller
   * @param packageName Package name of the app being updated
   * @return true if an update is currently offered and it is marked as transient,
   *         false otherwise.
   */
  public static boolean isTransientUpdate(Context context, String packageName) {
    UpdateInfoStore updateInfoFetcher =
        UpdateInfoStore.getInstance(ServiceLocator.get(context), null);
    // Returns on the first transient update; an empty list gives false.
    for (UpdateInfo update : updateInfoFetcher.findByName(packageName)) {
      if (update.getState().isTransient()) {
        return true;
      }
    }

    return false;
  }

  /**
   * True when the caller's version is at least VERSION; with VERSION 5, callers at 5 or 6 pass and
   * 4 fails.
   */
  public static boolean isSupportedVersion(int outsideVersion) {
    return VERSION <= outsideVersion;
  }
}
