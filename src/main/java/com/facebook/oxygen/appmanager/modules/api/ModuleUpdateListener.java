/*
 * Reacts to update store events for modular updates. It keeps ModuleDownloadTracker in step with
 * the update state and notifies observers of the update's module session URI. Each callback first
 * drops updates not scoped MODULE. onChanged also ignores changes that touch none of the tracked
 * keys. create builds a new instance with the given injection context entered as the current
 * scope.
 */
package com.facebook.oxygen.appmanager.modules.api;

import android.content.ContentResolver;
import android.net.Uri;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Notifies observers of the session uri of a module update when the update is created, changed or
 * deleted, and updates its download tracking.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModuleUpdateListener implements UpdateInfoListener {
  /**
   * Storage for injector scope.
   */
  private InjectionContext injectorScope;

  /**
   * onChanged notifies only when at least one of these keys is among the updated keys.
   */
  private static final ImmutableSet<String> TRACKED_STATE_KEYS =
      ImmutableSet.of(
          "state",
          "download_id",
          "multifile_download_id");

  private final Provider<ContentResolver> contentResolver;
  private final Provider<ModuleDownloadTracker> downloadTracker;

  public static final ModuleUpdateListener create(InjectionContext context, Object cls) {
    try {
      InjectorRegistry.enterScope(context);
      return new ModuleUpdateListener(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  @Override
  public void onCreated(UpdateInfo updateInfo, CreationType creationType) {
    if (!isModuleUpdate(updateInfo)) {
      return;
    }
    notifyModuleChanged(updateInfo);
  }

  @Override
  public void onChanged(UpdateInfo updateInfo, Set<String> updatedKeys) {
    // Example: updatedKeys {"download_id", "size"} intersects to {"download_id"}. The session URI
    // is then notified, but tracking is left alone, since only a "state" change starts or stops
    // it.
    Set<String> trackedChanges = Sets.intersection(TRACKED_STATE_KEYS, updatedKeys);
    if (trackedChanges == null || trackedChanges.isEmpty()) {
      return;
    }
    if (!isModuleUpdate(updateInfo)) {
      return;
    }

    // Update download tracking on module update change.
    if (updatedKeys.contains("state")) {
      // Entering DOWNLOADING starts tracking. Any other new state stops it, which does nothing for
      // downloads that were never tracked.
      if (updateInfo.getState() == UpdateInfoContract.UpdateState.DOWNLOADING) {
        downloadTracker.get().startTracking(updateInfo);
      } else {
        downloadTracker.get().stopTracking(updateInfo);
      }
    }

    notifyModuleChanged(updateInfo);
  }

  @Override
  public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo moduleInfo,
  Set<String> changedKeys) {
  }

  @Override
  public void onDeleted(UpdateInfo updateInfo) {
    if (!isModuleUpdate(updateInfo)) {
      return;
    }
    // Download listeners are removed before the final notification for the deleted update.
    downloadTracker.get().stopTracking(updateInfo);
    notifyModuleChanged(updateInfo);
  }

  /**
   * The URI is built from the package name and update id, the same way ModuleDownloadTracker
   * builds it when a download changes.
   */
  private void notifyModuleChanged(UpdateInfo updateInfo) {
    Uri uri = ModulesContract.buildSessionUri(
        updateInfo.getPackageName(),
        updateInfo.getUpdateId());
    contentResolver.get().notifyChange(uri, null);
  }

  private static boolean isModuleUpdate(UpdateInfo updateInfo) {
    UpdateInfoContract.Scope scope = updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP);
    return scope == UpdateInfoContract.Scope.MODULE;
  }

  public ModuleUpdateListener(InjectionContext context) {
    super();
    this.contentResolver = InjectorRegistry.getProvider(BindingKeys.CONTENT_RESOLVER, injectorScope);
    this.downloadTracker = InjectorRegistry.getProvider(BindingKeys.MODULE_DOWNLOAD_TRACKER);

    injectorScope = new InjectionContext(0, context);
  }
}
