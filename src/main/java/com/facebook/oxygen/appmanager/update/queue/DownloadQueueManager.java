package com.facebook.oxygen.appmanager.update.queue;

import android.os.Environment;
import android.os.StatFs;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.analytics.DownloadQueueAnalyticsLogger;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.storage.external.ExternalStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the download queue.
 */
public class DownloadQueueManager {
  /** Creates an instance within the scope of the given injector. */
  public static final DownloadQueueManager create(InjectionContext injectionContext, Object unused) {
    // The injector scope is entered before construction so that lookups made in the constructor
    // resolve against this injector. The finally block leaves the scope even if the constructor
    // throws.
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new DownloadQueueManager(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /** The maximum number of concurrent downloads. */
  private static final int MAX_CONCURRENT_DOWNLOADS_LIMIT = 10;

  private final Provider<UpdateServiceClient> queue;
  private final Provider<UpdateInfoStore> updateInfoStore;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<DownloadQueueAnalyticsLogger> analyticsLogger;
  private final EntryComparator comparator;
  private InjectionContext injectionContext;

  public DownloadQueueManager(InjectionContext injectionContext) {
    this.queue = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.UPDATE_MANAGER2, this.injectionContext);
    this.updateInfoStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injectionContext);
    this.errorReporter = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
    this.analyticsLogger = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.DOWNLOAD_QUEUE_ANALYTICS_LOGGER_ID, this.injectionContext);
    this.comparator = new EntryComparator();
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  /**
   * Decides whether the download should be queued, e.g. in the event that the device has
   * insufficient space to start it.
   *
   * @return whether the update should be queued instead of being downloaded now
   */
  public boolean enqueueIfEligible(final UpdateInfo info) {
    // Updates that are already downloading, and snapshots marked queue-exempt, are never queued.
    // This check returns before any count or storage lookup is made.
    if (info.getState() == UpdateState.DOWNLOADING || info.getSnapshot().shouldSkipDownloadQueue()) {
      return false;
    }
    int numDownloadingEntries = countDownloading();
    long availableStorageBytes = getAvailableStorageBytes();

    boolean shouldEnqueue;
    Long reservation = null;
    // With nothing downloading, the update always starts, even when storage looks short.
    // QueueUpdateListener calls dequeueNext only when an update becomes final or INSTALLING, so an
    // entry queued with nothing in flight would have nothing to start it.
    if (numDownloadingEntries == 0) {
        shouldEnqueue = false;
    } else if (numDownloadingEntries >= MAX_CONCURRENT_DOWNLOADS_LIMIT) {
        shouldEnqueue = true;
    } else {
        // The reservation is only computed in this branch. In the other two branches it stays null
        // and is logged as null.
        reservation = getActiveReservation();
        // hasEnoughSpace unboxes the reservation, which is always non-null on this path.
        shouldEnqueue = !hasEnoughSpace(info, availableStorageBytes, reservation);
    }
    if (shouldEnqueue) {
      analyticsLogger.get().logQueueEvent(
          DownloadQueueAnalyticsLogger.DownloadQueueEvents.EventType.ENQUEUE,
          numDownloadingEntries,
          availableStorageBytes,
          reservation,
          getProgressBytes(info),
          buildEventParams(info));
    }
    return shouldEnqueue;
  }

  /** Logs an event of the specified type via the analytics logger for the provided update. */
  public void logEvent(
      DownloadQueueAnalyticsLogger.DownloadQueueEvents.EventType eventType, UpdateInfo info) {
    // Any failure while gathering values or logging is reported and swallowed, so logging never
    // throws into a caller such as dequeueNext after it has started a download.
    try {
      analyticsLogger.get().logQueueEvent(
          eventType,
          countDownloading(),
          getAvailableStorageBytes(),
          getActiveReservation(),
          getProgressBytes(info),
          buildEventParams(info));
    } catch (Throwable t) {
      errorReporter.get().logError(
          "DownloadQueueManager",
          "Failed to log download queue event of type " + eventType,
          t);
    }
  }

  /**
   * This size is used both as the space an update needs and as its share of the reservation. An
   * entry whose snapshot size is 0 therefore needs no space.
   */
  private static long getProgressBytes(UpdateInfo info) {
    return info.getSnapshot().getReleaseFileSize(0L);
  }

  private boolean hasEnoughSpace(
      UpdateInfo entry, long availableStorageBytes, Long reservation) {
    long requiredBytes = getProgressBytes(entry);
    if (requiredBytes > availableStorageBytes) {
      return false;
    }
    // The update must fit on top of what is already reserved. For example, with 1000 bytes
    // available, 200 required and 900 reserved, 1100 > 1000, so the update is queued.
    return availableStorageBytes >= (requiredBytes + reservation);
  }

  /**
   * @return the amount of storage reserved by pending downloads.
   */
  private long getActiveReservation() {
    // Only entries accepted by ActiveDownloadPredicate count: non-final entries that pass
    // isStateAtLeast against DOWNLOADING.
    return computeReservation(
        updateInfoStore
            .get()
            .filter(new ActiveDownloadPredicate(this)));
  }

  boolean isStateAtLeast(final UpdateState expected, final UpdateState actual) {
    // Delegates to UpdateState.compare with the expected state first; a non-negative result counts
    // as a match.
    return expected.compare(expected, actual) >= 0;
  }

  /**
   * @return The number of bytes currently available on the device for downloads.
   */
  long getAvailableStorageBytes() {
    // External storage is measured when it is mounted; otherwise the data directory is measured.
    final boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
    final String downloadLocation = hasSdCard
        ? ExternalStorage.getExternalStorageDir(1).getPath()
        : Environment.getDataDirectory().getPath();

    final StatFs stats = new StatFs(downloadLocation);
    // The long variants keep the product from overflowing on large volumes. For example, 4096-byte
    // blocks × 2,000,000 free blocks gives 8,192,000,000 bytes.
    return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
  }

  private long computeReservation(List<UpdateInfo> progressEntries) {
    // An empty list reserves nothing.
    if (progressEntries.isEmpty()) {
      return 0;
    }
    long sumDownloadSizes = 0;
    // The largest entry is tracked across every state, so the triple term applies even when none
    // of the entries are downloading.
    UpdateInfo largest = progressEntries.get(0);
    for (UpdateInfo info : progressEntries) {
      long progressSize = getProgressBytes(info);
      if (progressSize > getProgressBytes(largest)) {
        largest = info;
      }
      // only consider updates that are downloading; ignore ones that are merely queued
      if (info.getState() == UpdateState.DOWNLOADING) {
        sumDownloadSizes += progressSize;
      }
    }
    // The reservation is the sum of DOWNLOADING sizes plus three times the largest entry. For
    // example, downloads of 100 and 50 with a queued 300 give 150 + 900 = 1050.
    return sumDownloadSizes + tripleSize(getProgressBytes(largest));
  }

  /**
   * @return the highest priority queued entry, or null if there aren't any updates queued
   */
  private UpdateInfo findNextQueued() {
    // The list is sorted as a copy, so the collection returned by the store is never reordered.
    List<UpdateInfo> allUpdates = new ArrayList<>(updateInfoStore.get().getAll());
    // After sorting, priority packages come first, then ascending update id, so the first
    // QUEUED_DOWNLOAD entry found is the next to start.
    Collections.sort(allUpdates, comparator);
    for (UpdateInfo entry : allUpdates) {
      if (entry.getState() == UpdateState.QUEUED_DOWNLOAD) {
        return entry;
      }
    }
    return null;
  }

  /**
   * @return true if the number of active downloads is less than the current maximum, false
   * otherwise.
   */
  public boolean hasQueueCapacity() {
    return countDownloading() < MAX_CONCURRENT_DOWNLOADS_LIMIT;
  }

  /**
   * @return the number of updates that are currently in the {@link UpdateState#DOWNLOADING} state
   */
  private int countDownloading() {
    // Scans the whole store on every call. It is called once for each enqueue decision, capacity
    // check and logged event.
    final Iterator<UpdateInfo> itr = updateInfoStore.get().getAll().iterator();
    int downloading = 0;
    while (itr.hasNext()) {
      final UpdateInfo info = itr.next();
      if (info.getState() == UpdateState.DOWNLOADING) {
        downloading++;
      }
    }
    return downloading;
  }

  /**
   * Starts the highest priority queued update if fewer than the maximum number of downloads are
   * running.
   */
  void dequeueNext() {
    // At most one queued update is started per call, and only while below the limit.
    if (!hasQueueCapacity()) {
      return;
    }
    UpdateInfo next = findNextQueued();
    if (next != null) {
      queue.get().startQueuedDownload(next.getUpdateId());
      // Logging happens after the start, and logEvent swallows its own failures, so an error here
      // cannot propagate once the download has begun.
      logEvent(DownloadQueueAnalyticsLogger.DownloadQueueEvents.EventType.DEQUEUE, next);
    }
  }

  /**
   * Builds standard parameters for the given update.
   */
  private Extras buildEventParams(UpdateInfo info) {
    DownloadQueueAnalyticsLogger.DownloadQueueEvents.Params params =
        new DownloadQueueAnalyticsLogger.DownloadQueueEvents.Params();
    params.setPackageName(info.getPackageName());
    // Every event records the concurrency limit in effect.
    params.setMaxConcurrentDownloads(MAX_CONCURRENT_DOWNLOADS_LIMIT);
    return params.build();
  }

  private long tripleSize(long size) {
    return size * 3L;
  }

  /**
   * Orders updates of priority packages first, then by update id.
   */
  static class EntryComparator implements Comparator<UpdateInfo> {
    @Override
    public int compare(UpdateInfo i1, UpdateInfo i2) {
      boolean p1 = isPriority(i1);
      boolean p2 = isPriority(i2);
      if (p1 != p2) {
        // A priority entry sorts before a non-priority one. Entries of equal priority fall through
        // to the id comparison.
        return p1 ? -1 : p2 ? 1 : 0;
      }
      long id1 = i1.getUpdateId();
      long id2 = i2.getUpdateId();
      // An explicit comparison is used because subtracting two longs and narrowing the result to
      // int could overflow and flip the sign.
      return id1 < id2 ? -1 : id1 == id2 ? 0 : 1;
    }

    private boolean isPriority(UpdateInfo info) {
      String packageName = info.getPackageName();
      // Both package names rank equally. Between them, order falls back to update id.
      if (SdkConstants.APP_MANAGER_PACKAGE.equals(packageName)) {
        return true;
      } else if (SdkConstants.INSTALLER_PACKAGE.equals(packageName)) {
        return true;
      }
      return false;
    }
  }
}
