/*
 * Serves read-only query results describing the download progress of updates that carry the
 * tracking marker, and keeps download listeners registered for those updates while they download.
 * onInitialize injects the collaborators, builds the URI matcher and calls startTracking for every
 * marked update in the store. After that, callers with this process's uid drive tracking through
 * call with the "init", "track" and "stopTracking" methods. queryInternal builds one
 * NekoDirectCursor row per marked update and fetches live download info only for non-terminal
 * statuses. downloadToUpdateMap, shared by startTracking and stopTracking, maps download ids to
 * update ids and is only touched while holding its own monitor.
 */
package com.facebook.oxygen.appmanager.nekodirect.progress;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import android.content.ContentProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.helper.AppManagerHelper;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectCursor;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.preloads.sdk.api.PreloadsApi;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.inject.Inject;

/**
 * Exposes the download progress of tracked updates and lets callers running under the same uid
 * start and stop tracking updates.
 */
public class ProgressContentProvider extends AbstractContentProvider {

  static final Class<?> TAG = ProgressContentProvider.class;

  /**
   * These six fields are filled by injectMembers during onInitialize, and nothing below can use
   * them before that call.
   */
  @Inject UpdateInfoStore updateRepository;
  @Inject NekoDirectMarker trackingPolicy;
  @Inject FileDownloader downloadManager;
  @Inject AppManagerHelper nekoDirectManager;
  @Inject ErrorReporter errorReporter;
  @Inject ContentResolver contentResolver;

  /**
   * Maps a download id to the update id that registered a listener for it. A second startTracking
   * for the same download replaces the update id, and stopTracking removes an entry by its update
   * id.
   */
  @GuardedBy("mDownloadToUpdateMap")
  final Map<Long, Long> downloadToUpdateMap = new HashMap<>();
  /**
   * The same listener instance is passed to addListener and removeListener for every tracked
   * download.
   */
  private final DownloadProgressListener downloadListener = new DownloadProgressListener(this);
  /**
   * Built in onInitialize; queryInternal and parseIdFromUri both rely on it.
   */
  private UriMatcher uriMatcher;
  /**
   * The uid of this process, compared with the binder caller's uid in callUnchecked.
   */
  private long ownUid;

  /**
   * Sets all six injected fields. The parameter order differs from the field declaration order, so
   * callers must follow this signature, as injectFromContext does.
   */
  static void injectMembers(ProgressContentProvider provider, ContentResolver contentResolver,
          UpdateInfoStore updateRepository, NekoDirectMarker trackingPolicy,
          FileDownloader downloadManager, AppManagerHelper nekoDirectManager,
          ErrorReporter errorReporter) {
      provider.contentResolver = contentResolver;
      provider.updateRepository = updateRepository;
      provider.trackingPolicy = trackingPolicy;
      provider.downloadManager = downloadManager;
      provider.nekoDirectManager = nekoDirectManager;
      provider.errorReporter = errorReporter;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  protected void onInitialize() {
      super.onInitialize();
      // Injection must come before prepare and the resume loop below, because both use injected
      // fields.
      inject(ProgressContentProvider.class, this);
      prepare();
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // Code 1 matches the whole collection and code 2 a single numeric id. For example,
      // ".../update/42" matches code 2, and parseIdFromUri later reads 42 from its second path
      // segment.
      uriMatcher.addURI(PreloadsApi.SETTINGS_CONTENT_AUTHORITY, "update", 1);
      uriMatcher.addURI(PreloadsApi.SETTINGS_CONTENT_AUTHORITY, "update/#", 2);
      // Stored once so callUnchecked can compare against it without another lookup.
      ownUid = android.os.Process.myUid();

      // Resume tracking of the updates that the tracking policy accepts.
      final ImmutableList<UpdateInfo> updates = updateRepository.getAll();
      final int count = updates.size();
      for (int i = 0; i < count; i++) {
          final UpdateInfo updateInfo = updates.get(i);
          // This is the same marker filter that getTrackedUpdates applies to queries, so resumed
          // tracking and query results cover the same updates.
          if (trackingPolicy.hasMarker(updateInfo)) {
              // startTracking only registers a listener when the update is DOWNLOADING, so marked
              // updates in any other state get no listener here.
              startTracking(updateInfo.getUpdateId());
          }
      }
  }

  /** Other apps query the progress; the call methods check the caller's uid themselves. */
  @Override
  protected boolean isCallerAllowed() {
      return true;
  }

  /**
   * Runs the helper's initialize each time onInitialize runs.
   */
  private boolean prepare() {
      nekoDirectManager.initialize();
      return true;
  }

  @Override
  protected Bundle callUnchecked(final String method, final String arg, final Bundle extras) {
      // A null extras bundle gives -1, which startTracking and stopTracking reject with
      // IllegalArgumentException. A bundle without "updateId" gives 0, because Bundle.getLong
      // defaults to 0.
      final long id = extras == null ? -1 : extras.getLong("updateId");
      // A caller with a different uid is refused before the method name is examined, and that
      // includes methods that would have been passed to the superclass.
      if (Binder.getCallingUid() != ownUid) {
          throw new UnsupportedOperationException();
      }
      switch (method) {
          case "init":
              ensureInitialized();
              break;
          case "track":
              startTracking(id);
              break;
          case "stopTracking":
              stopTracking(id);
              break;
          default:
              // Any method name not handled here is delegated unchanged to the superclass.
              return super.callUnchecked(method, arg, extras);
      }
      // The handled methods return no result bundle.
      return null;
  }

    @Override
    protected int deleteInternal(final Uri uri, final String selection, final String[] selectionArgs) {
        // The provider is query-only: delete, insert and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Uri insertInternal(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int updateInternal(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public Cursor queryInternal(
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null.");
        }

        final NekoDirectCursor cursor = new NekoDirectCursor();
        final List<UpdateInfo> memberUpdates;

        // Code 1 yields every marked update and code 2 yields at most one. Anything else,
        // including UriMatcher.NO_MATCH, is rejected.
        switch (uriMatcher.match(uri)) {
            case 1:
                memberUpdates = getTrackedUpdates();
                break;
            case 2:
                memberUpdates = getUpdatesForUri(uri);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }

        for (UpdateInfo updateInfo : memberUpdates) {
            // Missing snapshot values fall back to status 0 and download id -1.
            final int status = updateInfo.getSnapshot().getDownloadStatus(0);
            final long downloadId = updateInfo.getSnapshot().getDownloadId(-1L);
            Optional<DownloadInfo> downloadInfo = Optional.absent();
            // Download info is looked up only for a live download. For example, status 8 with
            // downloadId 5 leaves the Optional absent, and so does status 0 with downloadId -1.
            if (!isTerminalStatus(status) && downloadId != -1) {
                downloadInfo = downloadManager.getDownloadInfo(downloadId);
            }

            // Rows follow the order of memberUpdates, which for code 1 is the order returned by
            // the store's getAll.
            cursor.addUpdateRow(updateInfo, downloadInfo);
        }

        return cursor;
    }

    /**
     * Filters the full store with the marker check. The result is an empty list when nothing is
     * marked.
     */
    private List<UpdateInfo> getTrackedUpdates() {
        final List<UpdateInfo> memberUpdates = new ArrayList<>();
        final ImmutableList<UpdateInfo> allUpdates = updateRepository.getAll();
        final int count = allUpdates.size();
        for (int i = 0; i < count; i++) {
            final UpdateInfo updateInfo = allUpdates.get(i);
            if (trackingPolicy.hasMarker(updateInfo)) {
                memberUpdates.add(updateInfo);
            }
        }

        return memberUpdates;
    }

    /**
     * Returns an empty list rather than throwing when the id is unknown or the update has no
     * marker.
     */
    private List<UpdateInfo> getUpdatesForUri(final Uri uri) {
        final List<UpdateInfo> updates = new ArrayList<>();
        final long id = getUpdateIdFromUri(uri);
        final Optional<UpdateInfo> updateInfo = updateRepository.get(id);
        if (updateInfo.isPresent() && trackingPolicy.hasMarker(updateInfo.get())) {
            updates.add(updateInfo.get());
        }
        return updates;
    }


    @Override
    public String getTypeInternal(final Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    /**
     * Starts listening to the download of the given update while the update is downloading.
     */
    @VisibleForTesting
    protected void startTracking(long id) {
        // -1 is the value callUnchecked produces when extras are missing.
        if (id == -1) {
            throw new IllegalArgumentException("Invalid update id.");
        }

        final Optional<UpdateInfo> update = updateRepository.get(id);
        if (!update.isPresent()) {
            throw new IllegalArgumentException("Update for id " + id + " cannot be found.");
        }

        final UpdateInfo updateInfo = update.get();
        // register if the update is downloading.
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.DOWNLOADING) {
            final long downloadId = updateInfo.getSnapshot().getDownloadId(-1L);
            // -1 means the snapshot holds no download id. That case is reported to the error
            // reporter and the method returns normally instead of throwing.
            if (downloadId == -1) {
                errorReporter.report(
                        "PROGRESS_DOWNLOAD_MISSING", "No download found for id " + id + ".");
                return;
            }

            // Always access the downloadToUpdateMap in the synchronized block
            synchronized (downloadToUpdateMap) {
                // Listener registration and the map update happen under one lock. stopTracking
                // takes the same lock, so it sees both or neither.
                downloadManager.addListener(downloadId, downloadListener);
                // Keyed by download id. Calling startTracking again for the same download calls
                // addListener again and overwrites the stored update id.
                downloadToUpdateMap.put(downloadId, id);
            }
        }
    }

    /**
     * Stops listening to the download that belongs to the given update.
     */
    @VisibleForTesting
    protected void stopTracking(long id) {
        // Uses the same -1 check as startTracking.
        if (id == -1) {
            throw new IllegalArgumentException("Missing or malformed update id.");
        }

        synchronized (downloadToUpdateMap) {
            // The map is keyed by download id, so finding an update id needs a linear scan over
            // the values. Each call removes at most one matching entry.
            for (Map.Entry<Long, Long> entry : downloadToUpdateMap.entrySet()) {
                // Unregister the download listener.
                long downloadId = entry.getKey();
                // The Long value is unboxed here, so this is a numeric comparison rather than a
                // reference comparison.
                if (entry.getValue() == id) {
                    downloadManager.removeListener(downloadId, downloadListener);
                    // clean up the map.
                    downloadToUpdateMap.remove(downloadId);
                    // Breaking right after the remove stops the iteration from continuing over a
                    // map it has just modified.
                    break;
                }
            }
        }
    }

    private long getUpdateIdFromUri(Uri uri) {
        // Ids are only taken from uris that match code 2.
        return parseIdFromUri(uri, 2);
    }

    private long parseIdFromUri(Uri uri, int expectedMatchType) {
        // Re-checks the match so that a path segment is never read from a uri with a different
        // shape.
        if (uriMatcher.match(uri) != expectedMatchType) {
            throw new IllegalArgumentException("Uri is malformed. uri: " + uri);
        }

        try {
            // For ".../update/42" the path segments are "update" and "42", so index 1 gives 42. A
            // digit string too long for a long still matches "#", fails here, and surfaces as
            // IllegalArgumentException.
            return Long.parseLong(uri.getPathSegments().get(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid id", e);
        }
    }

    // Final statuses, for which no download is looked up.
    private static boolean isTerminalStatus(final int statusValue) {
        // Only the status values 16 and 8 count as terminal. Every other value, including the
        // default 0, allows a download lookup.
        return statusValue == 16 || statusValue == 8;
    }

    private static <T extends ContentProvider> void inject(Class<T> type, T component) {
        // The injector is found through the provider's own context.
        injectFromContext(type, component, component.getContext());
    }

    private static void injectFromContext(Class type, Object instance, Context context) {
        InjectionContext injector = ServiceLocator.get(context);
        // Each dependency comes from this injector, either by binding key or by factory, and is
        // passed to injectMembers in its parameter order.
        injectMembers((ProgressContentProvider) instance,
                (ContentResolver) InjectorRegistry.getInstance(BindingIds.BindingKeys.CONTENT_RESOLVER, injector),
                (UpdateInfoStore) InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_INFO_STORE, injector),
                (NekoDirectMarker) InjectorRegistry.getInstance(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injector),
                (FileDownloader) InjectorRegistry.getInstance(BindingIds.BindingKeys.FILE_DOWNLOADER, injector),
                AppManagerHelper.get(injector),
                ErrorReporterFactory.getInstance(injector));
    }
}
