/*
 * Declares the analytics event types that mark each stage of a Phoenix update, all under the
 * "phoenix" module, from start through download, sandboxing, verification and install to success
 * or failure. UpdateAnalytics takes these constants and attaches release and flow parameters
 * before logging them.
 */
package com.facebook.oxygen.appmanager.phoenix.analytics;

import com.facebook.analytics2.logger.EventType;

public class PhoenixEvents {
    /** Kicked off */
    public static final EventType updateStarted =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_started");

    /** Kicking off download. */
    public static final EventType updateDownloading =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_downloading");

    /** Download is done */
    public static final EventType updateDownloaded =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_downloaded");

    /**
     * Logged for the sandboxing stage, which sits between download completion and verification in
     * the declared stage order.
     */
    public static final EventType updateSandboxing =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_sandboxing");

    /**
     * Logged for the verifying stage, ahead of installation.
     */
    public static final EventType updateVerifying =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_verifying");

    /** Kicking off installation. */
    public static final EventType updateInstalling =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_installing");

    /** Update succeeded */
    public static final EventType updateSuccess =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_success");

    /**
     * Update failed.
     *
     * <p>Additional properties:
     *
     * <ul>
     *   <li>a string property 'category' classifies the failure</li>
     *   <li>a string property 'description' gives specifics</li>
     * </ul>
     */
    public static final EventType updateFailed =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_failed");

    /**
     * Declared like the other stage events; when it fires is decided by the callers that log it.
     */
    public static final EventType updateExpiring =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_expiring");

    /**
     * Previous update is still pending completion.
     */
    public static final EventType updateExistsPending =
            EventType.create(
                    "phoenix",
                    "appmanager_phx_update_exists_pending");
}
