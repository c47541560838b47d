/*
 * Reacts to the lifecycle of updates carrying the Neko Direct marker. It notifies observers on the
 * update's download URI and asks the provider to start or stop tracking; updates without the
 * marker are ignored. Tracking requests are sent through ContentResolver.call on
 * AppManagerUris.CALL_URI as "track" or "stopTracking" with an "update_id" extra.
 * NekoDirectProvider.callUnchecked accepts those internal methods only from this app's uid.
 * Module-level changes produce nothing.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.sdk.app.appmanager.api.provider.AppManagerUris;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class NekoDirectUpdateListener implements UpdateInfoListener {
  /**
   * Keys checked against changedKeys in onChanged. Only these can trigger notifications or
   * tracking changes.
   */
  private static final ImmutableSet<String> trackedFields =
      ImmutableSet.of(
          "state",
          "flow",
          "download_id");

  private final Provider<ContentResolver> contentResolver;
  private final Provider<NekoDirectMarker> marker;
  private InjectionContext injectionContext;

  public static final NekoDirectUpdateListener create(InjectionContext injector, Object value) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectUpdateListener(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectUpdateListener(InjectionContext injector) {
    // The context is created first because the provider lookups below are resolved against it.
    this.injectionContext = new InjectionContext(0, injector);
    this.contentResolver =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    this.marker =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER,
            injectionContext);
  }

  @Override
  public void onCreated(UpdateInfo updateInfo, CreationType creationType) {
    // A newly created marked update only triggers a notification. Tracking starts later, through a
    // state change.
    if (!marker.get().hasMarker(updateInfo)) {
      return;
    }

    notifyUpdateChanged(updateInfo.getUpdateId());
  }

  @Override
  public void onChanged(UpdateInfo oldUpdateInfo, Set<String> changedKeys) {
    // Changes that touch none of state, flow or download_id return before the marker is even read.
    if (Sets.intersection(trackedFields, changedKeys).isEmpty()) {
      return;
    }

    if (!marker.get().hasMarker(oldUpdateInfo)) {
      return;
    }

    // Example: if "state" changed and the passed update's state is DOWNLOADING, tracking starts.
    // Any other state stops tracking. A change to flow or download_id alone only notifies.
    if (changedKeys.contains("state")) {
      if (oldUpdateInfo.getState() ==
          UpdateInfoContract.UpdateState.DOWNLOADING) {
        startTracking(oldUpdateInfo);
      } else {
        stopTracking(oldUpdateInfo);
      }
    }

    // The notification fires for every tracked-field change on a marked update, whether or not
    // tracking changed.
    notifyUpdateChanged(oldUpdateInfo.getUpdateId());
  }

  @Override
  public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo oldUpdateModuleInfo,
      Set<String> changedKeys) {
    // Do not trigger notifications when internal modules changed.
  }

  @Override
  public void onDeleted(UpdateInfo deletedUpdate) {
    if (!marker.get().hasMarker(deletedUpdate)) {
      return;
    }

    // A deleted marked update has its tracking stopped first, and then observers of its URI are
    // notified.
    stopTracking(deletedUpdate);
    notifyUpdateChanged(deletedUpdate.getUpdateId());
  }

  private void notifyUpdateChanged(final long updateId) {
    final Uri uri = AppManagerUris.DownloadUris.buildUri(updateId);
    // A null observer means every observer registered on that download URI is notified.
    contentResolver.get().notifyChange(uri, null);
  }

  private void startTracking(UpdateInfo oldUpdateInfo) {
    final long updateId = oldUpdateInfo.getUpdateId();
    final Bundle bundle = new Bundle();
    bundle.putLong("update_id", updateId);
    // Unlike stopTracking, this path has no guard for an update id of -1.
    contentResolver.get().call(AppManagerUris.CALL_URI,
        "track", null, bundle);
  }

  private void stopTracking(UpdateInfo oldUpdateInfo) {
    final long updateId = oldUpdateInfo.getUpdateId();
    // An update id of -1 is logged at debug level and no provider call is made.
    if (updateId == -1) {
      DebugLogger.debug(
          "NekoDirectUpdateInfoListener",
          "Unexpected values to stop tracking (updateId: %d).", Long.valueOf(updateId));
      return;
    }

    final Bundle bundle = new Bundle();
    bundle.putLong("update_id", updateId);
    contentResolver.get().call(AppManagerUris.CALL_URI,
        "stopTracking", null, bundle);
  }
}
