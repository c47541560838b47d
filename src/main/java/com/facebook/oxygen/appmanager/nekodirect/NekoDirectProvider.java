/*
 * Exposes the Neko Direct API as a content provider. call serves "install", "cancel" and "delete"
 * for external callers, and serves "init", "track" and "stopTracking" only when the caller runs
 * under this app's uid. query returns update cursors for the "update" and "update/#" paths.
 * isCallerAllowed runs NekoDirectVerifier, and both call and query first require NekoDirectGate to
 * be enabled. The work itself is delegated to injected operation objects, and failures in the
 * public operations come back inside an "exception" bundle instead of being thrown.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.nekodirect.service.DownloadTracker;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectCancelOperation;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectCursorProvider;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectDeleteOperation;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectInstallOperation;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectInstallOperation.InstallRequest;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.sdk.app.appmanager.api.provider.AppManagerUris;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;

import java.util.concurrent.ExecutionException;

/**
 * A ContentProvider used to create and query information about updates.
 */
public class NekoDirectProvider extends AbstractContentProvider {
  /**
   * Each dependency is resolved against this provider when the provider is constructed, and the
   * instance is fetched lazily through get() at use.
   */
  private final Provider<NekoDirectVerifier> verifier =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_VERIFIER, this);

  private final Provider<NetworkExceptionManager> exceptionManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, this);

  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);

  private final Provider<IpcExceptionHandler> exceptionSerializer =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER, this);

  private final Provider<NekoDirectGate> gate =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_GATE, this);

  private final Provider<NekoDirectInstallOperation> updateCreator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_INSTALL_OPERATION, this);

  private final Provider<NekoDirectCancelOperation> updateCanceler =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_CANCEL_OPERATION, this);

  private final Provider<NekoDirectDeleteOperation> updateDeleter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_DELETE_OPERATION, this);

  private final Provider<NekoDirectCursorProvider> updateQueries =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_CURSOR_PROVIDER, this);

  private final Provider<DownloadTracker> updateTracker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_TRACKER, this);

  /**
   * Set in onInitialize. queryInternal and parseIdFromUri rely on it being built before they run.
   */
  private UriMatcher uriMatcher;

  @Override
  protected int updateInternal(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    // Only query and call are supported. Update, delete and insert always throw.
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void onInitialize() {
    super.onInitialize();

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Match codes 1 and 2 are what queryInternal and parseUpdateId switch on. Changing them here
    // means changing those cases too.
    uriMatcher.addURI(AppManagerUris.CONTENT_AUTHORITY, "update", 1);
    uriMatcher.addURI(AppManagerUris.CONTENT_AUTHORITY, "update/#", 2);

    // Tracking for all downloads is started each time the provider initializes.
    updateTracker.get().startTrackingAll();
  }

  @Override
  protected boolean isCallerAllowed() {
    // The result is always true, so a caller is rejected only when verify throws.
    verifier.get().verify();
    return true;
  }

  private void checkApiEnabled() {
    if (!gate.get().isEnabled()) {
      throw new UnsupportedOperationException("Api is disabled");
    }
  }

  @Override
  @SuppressLint("CatchGeneralException")
  public Bundle callUnchecked(String method, String arg, Bundle extras) {
    // The gate is checked first, so a disabled API also rejects internal calls. For example,
    // NekoDirectInitializer's "init" gets an UnsupportedOperationException, which the initializer
    // then logs.
    checkApiEnabled();

    // Null extras are rejected for every method, internal ones included.
    if (extras == null) {
      throw new IllegalArgumentException("extras is null");
    }

    // Only exceptions raised while dispatching the three public operations are turned into a reply
    // bundle. Network exceptions are returned without being logged, and other exceptions are
    // logged and then returned.
    try {
      switch (method) {
        case "install":
          return install(extras);

        case "cancel":
          return cancel(extras);

        case "delete":
          return delete(extras);
      }
    } catch (Exception exception) {
      if (!exceptionManager.get().isNetworkException(exception)) {
        errorReporter.get().logError("NekoDirectProvider", exception);
      }
      Bundle bundle = new Bundle();
      bundle.putBundle("exception", exceptionSerializer.get().toBundle(exception));
      return bundle;
    }

    // Execution reaches this point only for methods that the switch above did not handle.
    final int callingUid = Binder.getCallingUid();
    // The calls below are internal, so they are only served when called from this app.
    if (callingUid == Process.myUid()) {
      // getLong returns 0 when "update_id" is missing. It is read before the switch, so "init"
      // reads it too but ignores it.
      final long updateId = extras.getLong("update_id");
      switch (method) {
        case "init":
          ensureInitialized();
          return null;
        case "track":
          updateTracker.get().startTracking(updateId);
          return null;
        case "stopTracking":
          updateTracker.get().stopTracking(updateId);
          return null;
      }
    }
    // Reached for unknown method names and for internal methods called from any other uid.
    throw new IllegalArgumentException("Call for method with name '" + method +
        "' is not supported");
  }

  private Bundle install(Bundle extras) throws InterruptedException, ExecutionException {
    final Bundle bundle = new Bundle();
    // Missing keys read as null strings and 0 for version_code. trace_query defaults to false, and
    // allowed_networks becomes null when the key is absent, so "not given" stays distinct from 0.
    final InstallRequest installRequest =
        InstallRequest.create(
            extras.getString("package_name"),
            extras.getInt("version_code"),
            extras.getString("session_id"),
            extras.getBoolean("trace_query", false),
            extras.containsKey("allowed_networks")
                ? Integer.valueOf(extras.getInt("allowed_networks"))
                : null);

    // The reply holds only the update id of the update created by the install operation.
    bundle.putLong(
        "update_id", updateCreator.get().install(installRequest).getUpdateId());
    return bundle;
  }

  private Bundle cancel(Bundle extras) throws InterruptedException, ExecutionException {
    final Bundle bundle = new Bundle();
    // A missing "update_id" reads as 0 and is passed to cancel unchanged.
    bundle.putBoolean("result",
        updateCanceler.get().cancel(extras.getLong("update_id")));
    return bundle;
  }

  private Bundle delete(Bundle extras) throws InterruptedException, ExecutionException {
    final Bundle bundle = new Bundle();
    // Here "result" is the long update id returned by the delete operation, unlike cancel's
    // boolean "result".
    bundle.putLong("result",
        updateDeleter
            .get()
            .delete(extras.getString("package_name"))
            .getUpdateId());
    return bundle;
  }

  @Override
  protected Cursor queryInternal(final Uri uri, final String[] projection, final String selection,
      final String[] selectionArgs, final String sortOrder) {
    checkApiEnabled();

    // Example: a ".../update" URI matches code 1 and runs queryAll. ".../update/42" matches code 2
    // and runs queryOne(42). Any other URI throws.
    switch (uriMatcher.match(uri)) {
      case 1:
        return updateQueries.get().queryAll();

      case 2:
        return updateQueries.get().queryOne(parseUpdateId(uri));

      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
  }

  private long parseUpdateId(Uri uri) {
    return parseIdFromUri(uri, 2);
  }

  private long parseIdFromUri(final Uri uri, int expectedMatchCode) {
    // Matching again lets this method reject any URI of the wrong shape, whatever path it was
    // called from.
    if (uriMatcher.match(uri) != expectedMatchCode) {
      throw new IllegalArgumentException("Uri is malformed. uri: " + uri);
    }

    try {
      // Segment 1 is the id after "update". UriMatcher's "#" only accepts digits, so parsing fails
      // mainly on values too large for a long, such as a 20-digit id.
      return Long.parseLong(uri.getPathSegments().get(1));
    } catch (NumberFormatException argumentIsInvalid) {
      throw new IllegalArgumentException("Invalid id", argumentIsInvalid);
    }
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    // We explicitly don't implement this.
    return null;
  }
}
