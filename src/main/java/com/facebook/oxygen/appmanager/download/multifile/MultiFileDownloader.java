/*
 * Groups several FileDownloader downloads under one group id and reports on them as a single
 * download. startDownload enqueues each file, takes the smallest enqueued id as the group id,
 * stores every file id in the group's extras under a "file_download_" key, and writes the group id
 * back into each file's own extras. Queries run the other way: they read the group's extras to
 * find the file ids, fetch each file's DownloadInfo and fold sizes, statuses and reasons into one
 * MultiFileDownloadInfo. When a file finishes, onUnderlyingDownloadComplete notifies single-file
 * listeners and, once every file has succeeded or failed, the completion dispatcher, then records
 * completion state in the group's extras. Every read and write of the group extras store holds
 * that store's monitor.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.extras.DownloadExtrasIds;
import com.facebook.oxygen.appmanager.download.analytics.MultifileDownloadEvents;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A class for enqueueing and controlling downloads of multiple files, by delegating each file download
 * to the {@link FileDownloader}.
 * <p>
 * Internally this class maintains a "multi file download id" to represent and track an abstract multi file
 * download. Each underlying file download has its own "download id" which is handled by
 * {@link FileDownloader}.
 * <p>
 * The mapping between the two types of IDs is stored within the single file downloads themselves,
 * as extras with the name "multifile_download_id".
 * <p>
 * This class uses the {@link FileDownloader} for all download operations.
 * @see MultiFileDownloadInfo
 */
public class MultiFileDownloader {
    /**
     * Completion bookkeeping that applyCompletionState merges into a group's extras; neither
     * private_state_ key contains "file_download_", so getUnderlyingDownloadIds never reads them
     * as file ids.
     */
    static class State {
        static String keyPrefix = "private_state_";
        static String completionSentKey = keyPrefix + "is_completion_event_sent";
        static String expirationKey = keyPrefix + "expiration_timestamp";

        boolean completionEventSent;
        long expirationTimestamp;
    }



    /**
     * Child injection context from which the constructor resolves every Provider below.
     */
    private InjectionContext scope;

    /**
     * Group extras keyed by group id. Each access locks the object downloadStore.get() returns, so
     * callers are serialized only if the provider returns the same instance every time.
     */
    private final Provider<DownloadExtrasIds> downloadStore;
    private final Provider<FileDownloader> fileDownloader;
    private final Provider<ThreadEnforcer> threadChecker;
    private final Provider<ErrorLogger> errorReporter;
    private final Provider<Clock> clock;
    private final Provider<AnalyticsLogger> analyticsLogger;

    private final Provider<MultiFileDownloadObserverRegistry> listenerRegistry;
    private final Provider<MultiFileDownloadCompleteDispatcher> completionDispatcher;
    private final Provider<MultiFileSingleDownloadCompleteDispatcher> singleDownloadDispatcher;



    /**
     * Volatile so a thread that reads it without taking the lock sees an instance fully built by
     * another thread.
     */
    private static volatile MultiFileDownloader instance;
    /**
     * Builds the shared instance on first use while holding the class lock. If
     * PooledInjectionContext.obtain returns null, nothing is built and the current value, possibly
     * still null, is returned. The finally blocks exit the injector scope and release the pooled
     * context even when the constructor throws.
     */
    public static final MultiFileDownloader getInstance(final InjectionContext injectionContext, final Object moduleContext) {
        if (instance == null) {
            synchronized (MultiFileDownloader.class) {
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext);
                if (pooledContext != null) {
                    try {
                        InjectionContext injector = injectionContext.getInjector();
                        try {
                            InjectorRegistry.enterScope(injector);
                            instance = new MultiFileDownloader(injector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledContext.release();
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Resolves each collaborator's Provider from a child of the given context; no other state is
     * set up.
     */
    public MultiFileDownloader(final InjectionContext injectionContext) {
        this.scope = new InjectionContext(0, injectionContext);
        this.downloadStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_EXTRAS_IDS, scope);
        this.fileDownloader = InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, scope);
        this.threadChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, scope);
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, scope);
        this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, scope);
        this.analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, scope);
        this.listenerRegistry = InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOAD_OBSERVER_REGISTRY, scope);
        this.completionDispatcher = InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOAD_COMPLETE_DISPATCHER, scope);
        this.singleDownloadDispatcher = InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_SINGLE_DOWNLOAD_COMPLETE_DISPATCHER, scope);
    }

    /**
     * Enqueues multiple downloads, returning a download id that represents the entire set of downloads,
     * as if they were one download.
     * @return The download id for the container-like structure describing the set of all downloads.
     */
    public long startDownload(MultiFileDownloadConfig multiFile) throws RestrictedModeException {
        // The thread check comes before any download is enqueued or any state is written.
        threadChecker.get().assertNotMainThread();

        // The group's state starts from the caller's initial extras, and file id keys are added on
        // top.
        Extras newState = multiFile.initialExtras;
        ImmutableList.Builder<Long> fileDownloadIds = ImmutableList.builder();

        // The event collects the URI of every config, including those whose enqueue failed, but it
        // is logged at the end only if sampled.
        EventBuilder analytics = analyticsLogger.get().log(MultifileDownloadEvents.startedEvent);

        // Start underlying downloads
        for (FileDownloader.DownloadConfig downloadConfig : multiFile.downloadConfigs) {
            long fileDownloadId = fileDownloader.get().enqueue(downloadConfig);

            // skip downloads that could not be enqueued
            if (fileDownloadId != -1L) {
                // A -1 id marks a file that could not be enqueued. It gets no key and is left out
                // of the group, so a group can hold fewer files than there were configs.
                newState = newState.toBuilder().putLong("file_download_" + fileDownloadId, fileDownloadId).build();
                fileDownloadIds.add(fileDownloadId);
            }

            analytics.addParam("download_uri", downloadConfig.downloadUri);
        }

        ImmutableList<Long> fileDownloadIdsList = fileDownloadIds.build();
        // The group id is the smallest enqueued file id: ids 12, 7 and 9 give 7. If nothing was
        // enqueued the list is empty, Collections.min throws NoSuchElementException, and no group
        // state is stored.
        long containerDownloadId = Collections.min(fileDownloadIdsList);

        // Update metadata
        for (long fileDownloadId : fileDownloadIdsList) {
            newState = newState.toBuilder().putLong("file_download_" + fileDownloadId, fileDownloadId).build();

            // Store the multi file download id in the underlying download's extras, used to look it up on completion
            Extras extras = fileDownloader.get().getExtras(fileDownloadId).toBuilder().putLong("multifile_download_id", containerDownloadId).build();
            fileDownloader.get().setExtras(fileDownloadId, extras);
        }


        synchronized (downloadStore.get()) {
            // The group entry is written only after every file carries its back-reference.
            downloadStore.get().write(containerDownloadId, newState);
        }

        if (analytics.isSampled()) {
            analytics.log();
        }

        return containerDownloadId;
    }


    /**
     * Removes the downloads identified by the provided download id and all of its underlying downloads.
     */
    public void remove(long multiFileDownloadId) {
        threadChecker.get().assertNotMainThread();

        // The group info is built before anything is deleted, so the event lists the URIs of the
        // files about to be removed; files FileDownloader no longer reports are absent from it.
        MultiFileDownloadInfo file = getMultiFileDownload(multiFileDownloadId);

        EventBuilder analytics = analyticsLogger.get().log(MultifileDownloadEvents.removedEvent);
        for (DownloadInfo x : file.downloadInfos) {
            analytics.addParam("download_uri", x.remoteUri);
        }

        // Delete underlying downloads
        for (Long fileDownloadId : getUnderlyingDownloadIds(multiFileDownloadId)) {
            fileDownloader.get().remove(fileDownloadId);
        }

        // Remove metadata
        synchronized (downloadStore.get()) {
            // Deleted last, after the file ids have been read from this entry.
            downloadStore.get().delete(multiFileDownloadId);
        }

        if (analytics.isSampled()) {
            analytics.log();
        }
    }

    /**
     * Returns the ids of the {@link FileDownloader} downloads that collectively represent a multi file download.
     */
    public ImmutableList<Long> getUnderlyingDownloadIds(long multiFileDownloadId) {
        ImmutableList.Builder<Long> containedIds = ImmutableList.builder();

        Extras extras;
        synchronized (downloadStore.get()) {
            extras = downloadStore.get().read(multiFileDownloadId);
        }

        // Every key that contains "file_download_" anywhere, not only as a prefix, is taken as a
        // file id and read with -1 as its default, so a caller-supplied extra with that substring
        // is read too. Ids come out in key-set order, not enqueue order.
        Set<String> keys = extras.getMap().keySet();

        for (String k : keys) {
            if (k.contains("file_download_")) {
                containedIds.add(extras.getLong(k, -1));
            }
        }

        return containedIds.build();
    }

    /**
     * Returns information describing the multi file download that has the provided download id.
     */
    public MultiFileDownloadInfo getMultiFileDownload(Long containerDownloadId) {
        threadChecker.get().assertNotMainThread();
        
        ImmutableList<Long> containedFileIds = getUnderlyingDownloadIds(containerDownloadId);
        ImmutableList.Builder<DownloadInfo> downloadInfos = ImmutableList.builder();

        for (Long fileDownloadId : containedFileIds) {
            // Files that FileDownloader no longer reports are skipped, so sizes and statuses cover
            // only the files still found.
            Optional<DownloadInfo> downloadInfo = fileDownloader.get().getDownloadInfo(fileDownloadId);
            if (downloadInfo.isPresent()) {
                downloadInfos.add(downloadInfo.get());
            }
        }

        Extras extras;
        synchronized (downloadStore.get()) {
            // The state is read again here, in a separate locked section from the read inside
            // getUnderlyingDownloadIds.
            extras = downloadStore.get().read(containerDownloadId);
        }

        return buildMultiFileDownload(containerDownloadId, extras, downloadInfos.build());
    }

    /**
     * Constructs an instance of {@link MultiFileDownloadInfo} from the provided information.
     */
    protected MultiFileDownloadInfo buildMultiFileDownload(Long containerDownloadId, Extras extras, ImmutableList<DownloadInfo> underlyingDownloads) {
        threadChecker.get().assertNotMainThread();

        // Sizes are summed across files: 40 of 100 bytes plus 100 of 100 gives current 140 and
        // total 200.
        long currentSizeAccumulator = 0;
        long totalSizeAccumulator = 0;

        // Sets keep only distinct values, because the aggregation needs only which statuses and
        // reasons occur.
        Set<DownloadStatus> statuses = new HashSet<>();
        Set<DownloadReason> reasons = new HashSet<>();

        for (DownloadInfo underlyingFile : underlyingDownloads) {
            currentSizeAccumulator += underlyingFile.currentSize;
            totalSizeAccumulator += underlyingFile.totalSize;

            statuses.add(underlyingFile.status);
            reasons.add(underlyingFile.reason);
        }

        return new MultiFileDownloadInfo(
            containerDownloadId,
            extras,
            underlyingDownloads,
            currentSizeAccumulator,
            totalSizeAccumulator,
            aggregateStatus(statuses),
            aggregateReason(reasons)
        );
    }


    /**
     * Successful files are dropped first, so a group whose files all succeeded, or one with no
     * files, is successful. Otherwise the first match in the order failed, running, paused,
     * pending, unknown wins: {SUCCESSFUL, RUNNING, FAILED} gives FAILED. The passed set is
     * modified.
     */
    DownloadStatus aggregateStatus(Set<DownloadStatus> statuses) {
        statuses.remove(DownloadStatus.STATUS_SUCCESSFUL);

        if (statuses.isEmpty()) {
            return DownloadStatus.STATUS_SUCCESSFUL;
        } else if (statuses.contains(DownloadStatus.STATUS_FAILED)) {
            return DownloadStatus.STATUS_FAILED;
        } else if (statuses.contains(DownloadStatus.STATUS_RUNNING)) {
            return DownloadStatus.STATUS_RUNNING;
        } else if (statuses.contains(DownloadStatus.STATUS_PAUSED)) {
            return DownloadStatus.STATUS_PAUSED;
        } else if (statuses.contains(DownloadStatus.STATUS_PENDING)) {
            return DownloadStatus.STATUS_PENDING;
        } else if (statuses.contains(DownloadStatus.STATUS_UNKNOWN)) {
            return DownloadStatus.STATUS_UNKNOWN;
        }

        return DownloadStatus.STATUS_UNKNOWN;
    }

    /**
     * UNKNOWN is dropped first, so it is returned only when no other reason is present. Pause
     * reasons win in the order network, Wi-Fi, retry, unknown pause. Otherwise a single remaining
     * reason is returned as is, and two or more distinct ones become ERROR_MULTIPLE_ERRORS:
     * {UNKNOWN, R}, with R not a pause reason, gives R. The passed set is modified.
     */
    DownloadReason aggregateReason(Set<DownloadReason> reasons) {
        reasons.remove(DownloadReason.UNKNOWN);

        if (reasons.isEmpty()) {
            return DownloadReason.UNKNOWN;
        } else if (reasons.contains(DownloadReason.PAUSED_WAITING_FOR_NETWORK)) {
            return DownloadReason.PAUSED_WAITING_FOR_NETWORK;
        } else if (reasons.contains(DownloadReason.PAUSED_QUEUED_FOR_WIFI)) {
            return DownloadReason.PAUSED_QUEUED_FOR_WIFI;
        } else if (reasons.contains(DownloadReason.PAUSED_WAITING_TO_RETRY)) {
            return DownloadReason.PAUSED_WAITING_TO_RETRY;
        } else if (reasons.contains(DownloadReason.PAUSED_UNKNOWN)) {
            return DownloadReason.PAUSED_UNKNOWN;
        } else if (reasons.size() == 1) {
            return reasons.iterator().next();
        } else if (reasons.size() > 1) {
            return DownloadReason.ERROR_MULTIPLE_ERRORS;
        }

        return DownloadReason.UNKNOWN;
    }


    /**
     * Updates the multi file download that contains the provided download when notified from {@link FileDownloader}.
     * @param downloadInfo The download information provided by {@link FileDownloader}.
     */
    void onUnderlyingDownloadComplete(DownloadInfo downloadInfo) {
        threadChecker.get().assertNotMainThread();

        long fileDownloadId = downloadInfo.downloadId;
        DebugLogger.debug("MultiFileDownloader", "Download complete: %d", fileDownloadId);

        // this is only for multifile downloads.
        long containerDownloadId = fileDownloader.get().getExtras(fileDownloadId).getLong("multifile_download_id", -1);
        // -1 is the default returned when the file's extras carry no group id.
        if (containerDownloadId == -1) {
            DebugLogger.debug("MultiFileDownloader", "Download %d is not part of a multifile download.", fileDownloadId);
            return;
        }

        EventBuilder analytics = analyticsLogger.get().log(MultifileDownloadEvents.completeEvent);

        ImmutableList<Long> containedIds = getUnderlyingDownloadIds(containerDownloadId);
        ImmutableList.Builder<DownloadInfo> info = ImmutableList.builder();

        // Starts true and is ANDed for each file, so it stays true only if every file is finished.
        boolean allDownloadsCompleted = true;

        for (long containedId : containedIds) {
            Optional<DownloadInfo> underlyingInfo = fileDownloader.get().getDownloadInfo(containedId);
            if (underlyingInfo.isPresent()) {
                DownloadInfo x = underlyingInfo.get();

                // Failed counts as finished alongside successful; any other status keeps the group
                // open.
                boolean isFinished = x.status == DownloadStatus.STATUS_SUCCESSFUL || x.status == DownloadStatus.STATUS_FAILED;

                info.add(x);
                DebugLogger.debug("MultiFileDownloader", "Download complete for %d : %s", containedId, isFinished);
                allDownloadsCompleted &= isFinished;

                analytics.addParam("download_uri", x.remoteUri);
            } else {
                // One missing file ends the whole handling: no listener is notified and no
                // completion state is written.
                errorReporter.get().logWarning("MULTIFILE_DOWNLOADER_UNDERLYING_DOWNLOAD_MISSING", "Multifile download " + containerDownloadId + " is missing underlying download " + containedId);
                return; // error state!
            }
        }

        Extras metadata;
        synchronized (downloadStore.get()) {
            // The completion state is later merged into this copy of the metadata.
            metadata = downloadStore.get().read(containerDownloadId);
        }
        
        MultiFileDownloadInfo file = buildMultiFileDownload(containerDownloadId, metadata, info.build());

        DebugLogger.debug("MultiFileDownloader", "Dispatching underlying download %d complete event for multifile download %d", fileDownloadId, containerDownloadId);
        // Sent for every file completion in the group, before the all-finished check and
        // regardless of its result.
        singleDownloadDispatcher.get().dispatch(file, downloadInfo);

        if (allDownloadsCompleted) {
            DebugLogger.debug("MultiFileDownloader", "All downloads are complete for multifile download %d", containerDownloadId);
            // Fires on any call that finds all files finished; this method does not read the
            // completion flag.
            completionDispatcher.get().dispatchComplete(file);

            // Mark download as having dispatched the completion event
            State state = new State();
            state.completionEventSent = true;
            // Holds the moment of completion, which applyCompletionState stores under the
            // expiration key.
            state.expirationTimestamp = clock.get().now();
            ExtrasBuilder newMetadata = applyCompletionState(state, metadata.toBuilder());

            synchronized (downloadStore.get()) {
                // Stores the metadata read above, with the two completion keys added, as the whole
                // entry for the group.
                downloadStore.get().write(containerDownloadId, newMetadata.build());
            }

            // The completion event is logged only once every file is finished, and then only if
            // sampled.
            if (analytics.isSampled()) {
                analytics.log();
            }
        }
    }

    /**
     * Writes both State fields under their private_state_ keys and returns the same builder for
     * chaining.
     */
    private ExtrasBuilder applyCompletionState(State state, ExtrasBuilder builder) {
        return builder.putBoolean(State.completionSentKey, state.completionEventSent)
            .putLong(State.expirationKey, state.expirationTimestamp);
    }


    /**
     * Registers a download listener.
     */
    public void addListener(Long downloadId, MultiFileDownloadChangeListener listener) {
        listenerRegistry.get().addListener(downloadId, listener);
    }

    /**
     * Unregisters a download listener.
     */
    public void removeListener(Long downloadId, MultiFileDownloadChangeListener listener) {
        listenerRegistry.get().removeListener(downloadId, listener);
    }



    /**
     * Returns the mutable metadata for the multi file download that has the provided download id.
     */
    public Extras getState(Long downloadId) {
        // Returns the whole stored entry, including the file_download_ and private_state_ keys
        // this class writes.
        synchronized (downloadStore.get()) {
            return downloadStore.get().read(downloadId);
        }
    }

    /**
     * Updates the mutable metadata of a multi file download.
     */
    public void updateState(Long downloadId, Extras extras) {
        synchronized (downloadStore.get()) {
            // The read, merge and write happen under one lock, so two concurrent updates cannot
            // drop each other's keys. Any key given here that contains "file_download_" is
            // afterwards read as a file id.
            Extras newState = downloadStore.get().read(downloadId).toBuilder().putAll(extras).build();
            downloadStore.get().write(downloadId, newState);
        }
    }

    /**
     * Returns the download ids for all known multi file download downloads.
     */
    protected Set<Long> getDownloadIds() {
        synchronized (downloadStore.get()) {
            return downloadStore.get().getIds();
        }
    }
}
