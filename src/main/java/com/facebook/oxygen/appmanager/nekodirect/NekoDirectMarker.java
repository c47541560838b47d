package com.facebook.oxygen.appmanager.nekodirect;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

/**
 * A helper class responsible for managing neko direct metadata.
 */
public class NekoDirectMarker {

  public static final NekoDirectMarker create(InjectionContext injector, Object value) {
    return new NekoDirectMarker();
  }

  /**
   * Returns a builder with all the necessary marks to mark an update as a neko direct update.
   */
  public UpdateInfo.UpdateInfoBuilder createMarkerBuilder() {
    // The key must match the one read in hasMarker.
    return (UpdateInfo.UpdateInfoBuilder) UpdateInfo.newBuilder().putBoolean("neko_direct_marker", true);
  }

  /**
   * Returns true if the input update was marked as neko direct update.
   */
  public boolean hasMarker(UpdateInfo updateInfo) {
    // Updates without the key count as unmarked.
    return updateInfo.getSnapshot().getBoolean("neko_direct_marker", false);
  }
}
