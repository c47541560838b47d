/*
 * Defines the analytics event types for download-manager events. All share "download_manager" as
 * the first argument and differ only in event name. They cover a download thread's start and
 * outcomes, retry scheduling, notices of completion, deletion and cancellation, and network
 * changes. DownloadAnalyticsLogger takes one of these as the event to log, gated by its logging
 * switch and sampling.
 */
package com.facebook.oxygen.common.downloadmanager.analytics;

import com.facebook.analytics2.logger.EventType;

public class DownloadManagerEvents {
    /**
     * Thread events: started, then success, interrupted, retry attempt, too many retries, not
     * retryable or unknown error.
     */
    public static final EventType threadStarted = EventType.create("download_manager", "oxygen_catalyst_download_thread_started");
    public static final EventType threadSuccess = EventType.create("download_manager", "oxygen_catalyst_download_thread_success");
    public static final EventType threadInterrupted = EventType.create("download_manager", "oxygen_catalyst_download_thread_interrupted");
    public static final EventType threadRetryAttempt = EventType.create("download_manager", "oxygen_catalyst_download_thread_retry_attempt");
    public static final EventType threadTooManyRetries = EventType.create("download_manager", "oxygen_catalyst_download_thread_too_many_retries");
    public static final EventType threadNotRetryable = EventType.create("download_manager", "oxygen_catalyst_download_thread_not_retryable");
    public static final EventType threadUnknownError = EventType.create("download_manager", "oxygen_catalyst_download_thread_unknown_error");

    /**
     * Logged separately from the thread events, for a retry being scheduled rather than attempted.
     */
    public static final EventType scheduleRetry = EventType.create("download_manager", "oxygen_catalyst_download_schedule_retry");

    /**
     * The three notify events describe a download reaching complete, deleted or cancelled.
     */
    public static final EventType notifyComplete = EventType.create("download_manager", "oxygen_catalyst_download_notify_complete");

    public static final EventType notifyDeleted = EventType.create("download_manager", "oxygen_catalyst_download_notify_deleted");

    public static final EventType notifyCancelled = EventType.create("download_manager", "oxygen_catalyst_download_notify_cancelled");

    /**
     * Network events can go through logDownloadEventWithNetwork, which attaches the Network id
     * and, when given, its capabilities.
     */
    public static final EventType networkAvailable = EventType.create("download_manager", "oxygen_catalyst_download_network_available");

    public static final EventType networkLost = EventType.create("download_manager", "oxygen_catalyst_download_network_lost");

    public static final EventType networkCapabilitiesChanged = EventType.create("download_manager", "oxygen_catalyst_download_network_capabilities_changed");

}
