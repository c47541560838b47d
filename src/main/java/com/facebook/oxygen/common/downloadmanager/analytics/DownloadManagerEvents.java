package com.facebook.oxygen.common.downloadmanager.analytics;

import com.facebook.analytics2.logger.EventName;

/**
 * Analytics event names for the download manager, all under the "download_manager" module. The
 * name strings are what gets logged, so renaming one starts a separate event series.
 */
public class DownloadManagerEvents {
    public static final EventName threadStarted = EventName.create("download_manager", "oxygen_catalyst_download_thread_started");
    public static final EventName threadSuccess = EventName.create("download_manager", "oxygen_catalyst_download_thread_success");
    public static final EventName threadInterrupted = EventName.create("download_manager", "oxygen_catalyst_download_thread_interrupted");
    public static final EventName threadRetryAttempt = EventName.create("download_manager", "oxygen_catalyst_download_thread_retry_attempt");
    public static final EventName threadTooManyRetries = EventName.create("download_manager", "oxygen_catalyst_download_thread_too_many_retries");
    public static final EventName threadNotRetryable = EventName.create("download_manager", "oxygen_catalyst_download_thread_not_retryable");
    public static final EventName threadUnknownError = EventName.create("download_manager", "oxygen_catalyst_download_thread_unknown_error");

    /**
     * The thread* events above cover a download thread's outcomes; below are retry scheduling,
     * completion/deletion/cancel notices and connectivity changes.
     */
    public static final EventName scheduleRetry = EventName.create("download_manager", "oxygen_catalyst_download_schedule_retry");

    public static final EventName notifyComplete = EventName.create("download_manager", "oxygen_catalyst_download_notify_complete");

    public static final EventName notifyDeleted = EventName.create("download_manager", "oxygen_catalyst_download_notify_deleted");

    public static final EventName notifyCancelled = EventName.create("download_manager", "oxygen_catalyst_download_notify_cancelled");

    public static final EventName networkAvailable = EventName.create("download_manager", "oxygen_catalyst_download_network_available");

    public static final EventName networkLost = EventName.create("download_manager", "oxygen_catalyst_download_network_lost");

    public static final EventName networkCapabilitiesChanged = EventName.create("download_manager", "oxygen_catalyst_download_network_capabilities_changed");

}
