/*
 * Keeps a set of change listeners per multi-file download and relays FileDownloader changes to
 * them. The first addListener for an id schedules a RegisterListenersTask, which subscribes this
 * registry to each underlying file download. The removeListener that empties an id's set schedules
 * an UnregisterListenersTask to undo that. When a file download changes, onChanged maps it to its
 * multi-file id through the MultifileDownloadIds extras and calls that id's listeners. The
 * multimap is the only mutable shared state and is guarded by locking on itself.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.extras.MultifileDownloadIds;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Forwards changes of underlying file downloads to the listeners registered for the
 * multi-file download they belong to.
 */
public class MultiFileDownloadObserverRegistry implements DownloadProgressListener {

  private static volatile MultiFileDownloadObserverRegistry instance;

  private final Provider<FileDownloader> fileDownloader;
  private final Provider<MultifileDownloadIds> downloadExtrasStore;
  private final Provider<MultiFileDownloader> multiFileStore;
  private final Provider<ThreadEnforcer> backgroundExecutor;
  private final Provider<ScheduledExecutorService> scheduledExecutor;

  /**
   * Keyed by multi-file download id. HashMultimap stores each listener at most once per id, so
   * adding a duplicate changes nothing.
   */
  private final SetMultimap<Long, MultiFileDownloadChangeListener> listenersByDownloadId = HashMultimap.create();

  private InjectionContext injectionContext;

  /**
   * Same lazy double-checked construction as the dispatcher. The registry is built only when
   * PooledInjectionContext.obtain returns a scope; otherwise the current, possibly null, instance
   * is returned.
   */
  public static final MultiFileDownloadObserverRegistry getInstance(
      InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (MultiFileDownloadObserverRegistry.class) {
        PooledInjectionContext singletonScope = PooledInjectionContext.obtain(instance, injector);
        if (singletonScope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new MultiFileDownloadObserverRegistry(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            singletonScope.release();
          }
        }
      }
    }
    return instance;
  }

  public MultiFileDownloadObserverRegistry(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.fileDownloader =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, injectionContext);
    this.downloadExtrasStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTIFILE_DOWNLOAD_IDS, injectionContext);
    this.multiFileStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injectionContext);
    this.backgroundExecutor =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, injectionContext);
    this.scheduledExecutor =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.SCHEDULED_EXECUTOR_SERVICE, injectionContext);
  }

  @Override
  public void onChanged(long downloadId) {
    // This callback must run off the main thread; the assertion checks that before the extras are
    // read.
    backgroundExecutor.get().assertNotMainThread();
    final Long multiFileDownloadId =
        downloadExtrasStore
            .get()
            .read(downloadId)
            .getLong("multifile_download_id", -1L);
    // File downloads with no multi-file id extra (read as -1) are ignored.
    if (multiFileDownloadId == -1L) {
      return;
    }
    // Listeners are copied under the lock and invoked outside it, so a listener may add or remove
    // listeners without touching the set being iterated.
    final Set<MultiFileDownloadChangeListener> listeners = new HashSet<>();
    synchronized (listenersByDownloadId) {
      listeners.addAll(listenersByDownloadId.get(multiFileDownloadId));
    }
    for (MultiFileDownloadChangeListener listener : listeners) {
      listener.onChanged(multiFileDownloadId);
    }
  }

  /**
   * Adds a listener for underlying file download changes.
   *
   * If it is the first listener for the given multi-file id, this registry additionally registers itself with the underlying file downloads.
   */
  public void addListener(final Long downloadId, final MultiFileDownloadChangeListener listener) {
    synchronized (listenersByDownloadId) {
      // Emptiness is checked before the put, so only the first listener for an id schedules
      // registration. The task goes to the scheduled executor because registerListeners refuses
      // the main thread.
      if (listenersByDownloadId.get(downloadId).isEmpty()) {
        final RegisterListenersTask registerListenersTask = new RegisterListenersTask(this, downloadId);
        scheduledExecutor.get().execute(registerListenersTask);
      }
      listenersByDownloadId.put(downloadId, listener);
    }
  }

  /**
   * Registers the FileDownloadChangeListener (this) with the downloadIds queried via downloadId
   * - resolves underlyingDownloadIds
   * - registers individual fileDownloader listeners
   */
  final void registerListeners(long multiFileDownloadId) {
    // Subscribes this registry to each underlying file download listed for the id when the task
    // runs; file downloads added to the set later are not covered by this call.
    backgroundExecutor.get().assertNotMainThread();
    Iterator<Long> underlyingIds = multiFileStore.get().getUnderlyingDownloadIds(multiFileDownloadId).iterator();
    while (underlyingIds.hasNext()) {
      Long underlyingId = underlyingIds.next();
      fileDownloader.get().addListener(underlyingId, this);
    }
  }

  /**
   * Removes a listener for underlying file download changes.
   *
   * If no listener remains for the given multi-file id, this registry additionally unregisters itself from the underlying file downloads.
   */
  public void removeListener(final Long downloadId, final MultiFileDownloadChangeListener listener) {
    synchronized (listenersByDownloadId) {
      // Removing a listener that was never added leaves the set unchanged, yet an empty set still
      // schedules an unregister task.
      listenersByDownloadId.remove(downloadId, listener);
      if (listenersByDownloadId.get(downloadId).isEmpty()) {
        final UnregisterListenersTask unregisterListenersTask = new UnregisterListenersTask(this, downloadId);
        scheduledExecutor.get().execute(unregisterListenersTask);
      }
    }
  }

  /**
   * Unregisters the FileDownloadChangeListener (this) from the downloadIds queried via downloadId
   * - resolves underlyingDownloadIds
   * - removes individual fileDownloader listeners
   */
  final void unregisterListeners(long multiFileDownloadId) {
    // Mirror of registerListeners: detaches this registry from each underlying file download
    // listed when the task runs.
    backgroundExecutor.get().assertNotMainThread();
    Iterator<Long> underlyingIds = multiFileStore.get().getUnderlyingDownloadIds(multiFileDownloadId).iterator();
    while (underlyingIds.hasNext()) {
      Long underlyingId = underlyingIds.next();
      fileDownloader.get().removeListener(underlyingId, this);
    }
  }

}
