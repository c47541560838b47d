/*
 * Base class for content providers that delays setup until first use and gates the framework entry
 * points. Public methods such as query, insert and openFile are final: they call
 * ensureInitializedAndAuthorized before handing off to a protected hook. That call runs
 * onInitialize once under the lock of the initialized flag, records a wakeup with the
 * ProcessAuditor, and rejects callers outside this process unless isCallerAllowed is overridden.
 * The memory, configuration and shutdown callbacks neither initialize the provider nor check the
 * caller. Subclasses must implement the query, insert, update, delete and type hooks, while the
 * Unchecked hooks default to ContentProvider's own behavior.
 */
package com.facebook.oxygen.common.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ContentProvider that supports injection.
 *
 * <p>Subclasses must use ensureInitialized to guard access to their data.
 * It can be used in any method implementation or helper methods.
 *
 * <p>Each public ContentProvider entry point initializes the provider and checks the
 * caller, then delegates to an overridable "Unchecked"/"Internal" counterpart.
 *
 * <p>By default, this class only allows calls coming from the provider's own process.
 * This can be overridden via isCallerAllowed.
 *
 * <p>By default the "*Cancellable" variants ignore the CancellationSignal and delegate
 * to the non-cancellable versions.
 */
public abstract class AbstractContentProvider extends ContentProvider
    implements InjectableComponent {
  /**
   * The flag is set only after onInitialize returns, and it also serves as the monitor for
   * ensureInitialized. The lifecycle callbacks read it without taking the lock.
   */
  private final AtomicBoolean initialized = new AtomicBoolean();

  /**
   * This hook is reached only from the final applyBatch, after initialization and the caller
   * check. The framework default applies each operation through this provider's insert, update or
   * delete, so every operation goes through the checks again.
   */
  protected ContentProviderResult[] applyBatchUnchecked(
      final ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    return super.applyBatch(operations);
  }

  /**
   * Subclass hook behind delete(). It runs only after the provider is initialized and the caller
   * has passed checkCallerAccess.
   */
  protected abstract int deleteInternal(
      final Uri uri, final String selection, final String[] selectionArgs);

  protected int bulkInsertUnchecked(final Uri uri, final ContentValues[] values) {
    return super.bulkInsert(uri, values);
  }

  /**
   * The framework default for call returns null, so a subclass must override this to answer any
   * method.
   */
  protected Bundle callUnchecked(
      final String method, final String request, final Bundle args) {
    return super.call(method, request, args);
  }

  protected Uri canonicalizeUnchecked(final Uri uri) {
    return super.canonicalize(uri);
  }

  protected void dumpUnchecked(
      final FileDescriptor fd, final PrintWriter writer, final String[] args) {
    super.dump(fd, writer, args);
  }

  protected String[] getStreamTypesUnchecked(
      final Uri uri, final String mimeTypeFilter) {
    return super.getStreamTypes(uri, mimeTypeFilter);
  }

  protected abstract String getTypeInternal(final Uri uri);

  /**
   * onConfigurationChanged calls this only after initialization, following a wakeup report. The
   * default passes the change on to the framework.
   */
  protected void handleConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  protected void handleLowMemory() {
    super.onLowMemory();
  }

  protected void handleTrimMemory(final int level) {
    super.onTrimMemory(level);
  }

  protected abstract Uri insertInternal(
      final Uri uri, final ContentValues initialValues);

  protected AssetFileDescriptor openAssetFileUnchecked(
      final Uri uri, final String mode) throws FileNotFoundException {
    return super.openAssetFile(uri, mode);
  }

  /**
   * The signal is dropped by default, so cancelling does not stop the open. Override this to honor
   * cancellation.
   */
  protected AssetFileDescriptor openAssetFileCancellable(
      final Uri uri,
      final String mode,
      final CancellationSignal signal
      ) throws FileNotFoundException {
    return openAssetFileUnchecked(uri, mode);
  }

  protected ParcelFileDescriptor openFileUnchecked(
      final Uri uri, final String mode) throws FileNotFoundException  {
    return super.openFile(uri, mode);
  }

  protected ParcelFileDescriptor openFileCancellable(
      final Uri uri,
      final String mode,
      final CancellationSignal signal
      ) throws FileNotFoundException {
    return openFileUnchecked(uri, mode);
  }

  protected AssetFileDescriptor openTypedAssetFileUnchecked(
      final Uri uri,
      final String mimeTypeFilter,
      final Bundle opts) throws FileNotFoundException  {
    return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
  }

  protected AssetFileDescriptor openTypedAssetFileCancellable(
      final Uri uri,
      final String mimeTypeFilter,
      final Bundle opts,
      final CancellationSignal signal
      ) throws FileNotFoundException {
    return openTypedAssetFileUnchecked(uri, mimeTypeFilter, opts);
  }

  protected abstract Cursor queryInternal(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder);

  /**
   * Unlike the other Cancellable hooks, this one goes to the abstract queryInternal rather than to
   * an Unchecked default.
   */
  protected Cursor queryCancellable(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder,
      final CancellationSignal cancellationSignal) {
    return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * The framework default unpacks the Bundle and calls the six-argument query, which is final
   * here. That call repeats the initialization and caller checks and then reaches queryInternal
   * through queryCancellable.
   */
  protected Cursor queryUnchecked(
      final Uri uri,
      final String[] projection,
      final Bundle queryArgs,
      final CancellationSignal cancellationSignal) {
    return super.query(uri, projection, queryArgs, cancellationSignal);
  }

  protected boolean refreshUnchecked(
      final Uri url,
      final Bundle args,
      final CancellationSignal cancellationSignal) {
    return super.refresh(url, args, cancellationSignal);
  }

  /**
   * This runs from shutdown() only if the provider has been initialized.
   */
  protected void handleShutdown() {
    super.shutdown();
  }

  protected  Uri uncanonicalizeUnchecked(final Uri uri) {
    return super.uncanonicalize(uri);
  }

  protected abstract int updateInternal(
      final Uri uri,
      final ContentValues values,
      final String selection,
      final String[] selectionArgs);

  protected boolean isTemporaryUnchecked() {
    return super.isTemporary();
  }

  /**
   * get() is called on these two providers only inside reportWakeup.
   */
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<ProcessAuditor> processAuditor =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.PROCESS_AUDITOR, this);


  /**
   * Counts one wakeup per call under the runtime class and the given reason. A failing audit is
   * logged as an error with the class name. If that logging fails too, both failures are dropped,
   * so no Exception from either step reaches the caller and the surrounding initialization or
   * callback continues.
   */
  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void reportWakeup(final String reason) {
    final Class clz = this.getClass();
    try {
      processAuditor.get().recordCounter(
          clz,
          reason,
          ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter.get().logError(
            "AbstractContentProvider_PROCESS_AUDITOR_CRASHED",
            clz.getName(),
            e);
      } catch (Exception e1) {
        // no op. Both the process audit and the error report failed.
      }
    }
  }

  /**
   * The flag is set only after onInitialize returns. If it throws, the flag stays false and the
   * next call reports and initializes again. Concurrent callers block on the lock until the first
   * one finishes. Java monitors are reentrant, so a call from onInitialize back into
   * ensureInitialized on the same thread runs initialization again.
   */
  protected final void ensureInitialized() {
    synchronized (initialized) {
      if (!initialized.get()) {
        reportWakeup("ensureInitialized");
        onInitialize();
        initialized.set(true);
      }
    }
  }

  protected void onInitialize() {
    // Called once from ensureInitialized before the provider is marked initialized.
    // Subclasses may override to set up their state lazily.
  }

  /**
   * A caller is exempt only when both its uid and its pid match this process, so another process
   * running under the same uid still goes through isCallerAllowed. Outside a binder transaction
   * the Binder calls return this process's own ids, so direct in-process calls always pass.
   */
  protected final void checkCallerAccess() {
    // Callers from the provider's own process are trusted.
    if (Binder.getCallingUid() == android.os.Process.myUid()
        && Binder.getCallingPid() == android.os.Process.myPid()) {
      return;
    }

    if (!isCallerAllowed()) {
      // The exception is thrown before any subclass hook runs and is carried back to a remote
      // caller over the binder.
      throw new SecurityException("Component access not allowed.");
    }
  }

  /**
   * With this default, every cross-process call to a checked entry point fails.
   */
  protected boolean isCallerAllowed() {
    return false; // Subclasses should override if cross process access is allowed
  }

  /**
   * Initialization comes first, so isCallerAllowed overrides can rely on initialized state. A
   * rejected caller has still triggered initialization and a wakeup report.
   */
  protected final void ensureInitializedAndAuthorized() {
    ensureInitialized();
    checkCallerAccess();
  }

  @Override
  protected final boolean isTemporary() {
    // This path only initializes; isTemporary gets no caller check.
    ensureInitialized();
    return isTemporaryUnchecked();
  }

  @Override
  public final boolean onCreate() {
    // Initialization is deferred until ensureInitialized runs on the first call
    // to another provider method. Subclasses that need setup should override
    // onInitialize().
    return true;
  }

  /**
   * Before initialization the framework default runs with no wakeup report, so a configuration
   * change never initializes the provider or counts as a wakeup. After initialization the change
   * is counted and handed to handleConfigurationChanged. onLowMemory and onTrimMemory below follow
   * the same pattern.
   */
  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    if (!initialized.get()) {
      super.onConfigurationChanged(newConfig);
      return;
    }

    reportWakeup("onConfigurationChanged");
    handleConfigurationChanged(newConfig);
  }

  @Override
  public final void onLowMemory() {
    if (!initialized.get()) {
      super.onLowMemory();
      return;
    }

    reportWakeup("onLowMemory");
    handleLowMemory();
  }

  @Override
  public final void onTrimMemory(final int level) {
    if (!initialized.get()) {
      super.onTrimMemory(level);
      return;
    }

    reportWakeup("onTrimMemory");
    this.handleTrimMemory(level);
  }

  /**
   * Unlike the other callbacks, an uninitialized provider skips super.shutdown() entirely instead
   * of falling back to it.
   */
  @Override
  public final void shutdown() {
    if (!initialized.get()) {
      return;
    }

    reportWakeup("shutdown");
    handleShutdown();
  }

  /**
   * dump is not final and only initializes, so it gets no caller check.
   */
  @Override
  public void dump(
      final FileDescriptor fd,
      final PrintWriter writer,
      final String[] args) {
    ensureInitialized();
    dumpUnchecked(fd, writer, args);
  }

  /**
   * The authority is dropped, and the call goes to the final single-argument applyBatch, which
   * does the checks.
   */
  @Override
  public ContentProviderResult[] applyBatch(
      final String authority,
      final ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    return applyBatch(operations);
  }

  @Override
  public final ContentProviderResult[] applyBatch(
      final ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    ensureInitializedAndAuthorized();
    return applyBatchUnchecked(operations);
  }

  @Override
  public final int bulkInsert(
      final Uri uri, final ContentValues[] values) {
    ensureInitializedAndAuthorized();
    return bulkInsertUnchecked(uri, values);
  }

  /**
   * The authority is dropped, and the call goes to the final three-argument call, which does the
   * checks.
   */
  @Override
  public Bundle call(
      final String authority,
      final String method,
      final String request,
      final Bundle args) {
    return call(method, request, args);
  }

  @Override
  public final Bundle call(
      final String method, final String request, final Bundle args) {
    ensureInitializedAndAuthorized();
    return callUnchecked(method, request, args);
  }

  @Override
  public final Uri canonicalize(final Uri uri) {
    ensureInitializedAndAuthorized();
    return canonicalizeUnchecked(uri);
  }

  @Override
  public final int delete(
      final Uri uri, final String selection, final String[] selectionArgs) {
    ensureInitializedAndAuthorized();
    return deleteInternal(uri, selection, selectionArgs);
  }

  @Override
  public final String[] getStreamTypes(
      final Uri uri, final String mimeTypeFilter) {
    ensureInitializedAndAuthorized();
    return getStreamTypesUnchecked(uri, mimeTypeFilter);
  }

  @Override
  public final String getType(final Uri uri) {
    // getType applies the same caller check as the data methods, so other processes get a
    // SecurityException here unless isCallerAllowed is overridden.
    ensureInitializedAndAuthorized();
    return getTypeInternal(uri);
  }

  @Override
  public final Uri insert(
      final Uri uri, final ContentValues initialValues) {
    ensureInitializedAndAuthorized();
    return insertInternal(uri, initialValues);
  }

  @Override
  public final AssetFileDescriptor openAssetFile(
      final Uri uri, final String mode) throws FileNotFoundException {
      ensureInitializedAndAuthorized();
      return openAssetFileUnchecked(uri, mode);
  }

  @Override
  public final AssetFileDescriptor openAssetFile(
      final Uri uri, final String mode, final CancellationSignal signal)
      throws FileNotFoundException  {
    ensureInitializedAndAuthorized();
    return openAssetFileCancellable(uri, mode, signal);
  }

  @Override
  public final ParcelFileDescriptor openFile(
      final Uri uri, final String mode) throws FileNotFoundException  {
    ensureInitializedAndAuthorized();
    return openFileUnchecked(uri, mode);
  }

  @Override
  public final ParcelFileDescriptor openFile(
      final Uri uri, final String mode, final CancellationSignal signal)
      throws FileNotFoundException {
    ensureInitializedAndAuthorized();
    return openFileCancellable(uri, mode, signal);
  }

  @Override
  public final AssetFileDescriptor openTypedAssetFile(
      final Uri uri, final String mimeTypeFilter, final Bundle opts)
      throws FileNotFoundException {
    ensureInitializedAndAuthorized();
    return openTypedAssetFileUnchecked(uri, mimeTypeFilter, opts);
  }

  @Override
  public final AssetFileDescriptor openTypedAssetFile(
      final Uri uri,
      final String mimeTypeFilter,
      final Bundle opts,
      final CancellationSignal signal) throws FileNotFoundException {
    ensureInitializedAndAuthorized();
    return openTypedAssetFileCancellable(
        uri, mimeTypeFilter, opts, signal);
  }


  /**
   * This overload runs the checks and then goes straight to queryInternal. The cancellable
   * overload takes the queryCancellable route instead.
   */
  @Override
  public final Cursor query(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    ensureInitializedAndAuthorized();
    return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public final Cursor query(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder,
      final CancellationSignal cancellationSignal) {
    ensureInitializedAndAuthorized();
    return queryCancellable(
        uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
  }

  @Override
  public final Cursor query(
      final Uri uri,
      final String[] projection,
      final Bundle queryArgs,
      final CancellationSignal cancellationSignal) {
    ensureInitializedAndAuthorized();
    return queryUnchecked(uri, projection, queryArgs, cancellationSignal);
  }

  @Override
  public final boolean refresh(
      final Uri url,
      final Bundle args,
      final CancellationSignal cancellationSignal) {
    ensureInitializedAndAuthorized();
    return refreshUnchecked(url, args, cancellationSignal);
  }

  /**
   * This passes straight to the framework, with no initialization or caller check.
   */
  @Override
  public <T> ParcelFileDescriptor openPipeHelper(
      final Uri uri,
      final String mimeType,
      final Bundle opts,
      final T args,
      final PipeDataWriter<T> func) throws FileNotFoundException {
    return super.openPipeHelper(uri, mimeType, opts, args, func);
  }

  @Override
  public final Uri uncanonicalize(final Uri uri) {
    ensureInitializedAndAuthorized();
    return uncanonicalizeUnchecked(uri);
  }

  @Override
  public final int update(
      final Uri uri,
      final ContentValues values,
      final String selection,
      final String[] selectionArgs) {
    ensureInitializedAndAuthorized();
    return updateInternal(uri, values, selection, selectionArgs);
  }
}
