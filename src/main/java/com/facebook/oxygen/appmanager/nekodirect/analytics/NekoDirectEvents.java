/*
 * Declares five shared analytics event types as public static constants, all in the
 * "neko_direct_service" module: cancel requested, delete requested, install request accepted,
 * release fetched and install requested.
 */
package com.facebook.oxygen.appmanager.nekodirect.analytics;

import com.facebook.analytics2.logger.EventType;

/**
 * Holds only these constants, so it needs no instance or injected state.
 */
public class NekoDirectEvents {
  public static final EventType cancelRequested =
      EventType.create("neko_direct_service", "oxygen_neko_direct_cancel_requested");

  public static final EventType deleteRequested =
      EventType.create("neko_direct_service", "oxygen_neko_direct_delete_requested");

  public static final EventType installRequestAccepted =
      EventType.create("neko_direct_service", "oxygen_neko_direct_install_request_accepted");

  public static final EventType releaseFetched =
      EventType.create("neko_direct_service", "oxygen_neko_direct_release_fetched");

  public static final EventType installRequested =
      EventType.create("neko_direct_service", "oxygen_neko_direct_install_requested");
}
