/*
 * Serves the install API to other apps through ContentProvider call only; every query, insert,
 * update, delete and getType path throws. callUnchecked first checks the enable gate and refreshes
 * QE config if needed. It then rejects blocked requests and hands the rest to InstallApiHandler.
 * Failures raised inside the try are sent back as a serialized exception Bundle instead of thrown.
 */
package com.facebook.oxygen.appmanager.installapi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.installapi.gating.InstallApiGate;
import com.facebook.oxygen.appmanager.installapi.gating.InstallApiSetup;
import com.facebook.oxygen.appmanager.installapi.qeconfig.loader.QeConfigLoader;
import com.facebook.oxygen.appmanager.ui.blocking.ApiBlocker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.sdk.app.installapi.contract.OxInstallSdkException;
import com.facebook.oxygen.sdk.app.installapi.contract.common.ErrorType;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.bindings.BindingIds;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OxInstallApiProvider extends AbstractContentProvider {
  /**
   * Unlike the other lazies, this one is resolved with the provider itself as its injection
   * context.
   */
  private final Lazy<InstallApiHandler> apiHandler =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_API_HANDLER, this);
  private final Lazy<InstallApiSetup> installController =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_API_SETUP);
  private final Lazy<IpcExceptionHandler> exceptionSerializer =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER);
  private final Lazy<InstallApiGate> apiToggle =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_API_GATE);
  private final Lazy<QeConfigLoader> qeConfig =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.QE_CONFIG_LOADER);
  private final Lazy<ApiBlocker> blockChecker =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.API_BLOCKER);
  private final Lazy<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);

  /**
   * Runs InstallApiSetup initialization as part of the base provider's initialization hook.
   */
  @Override
  protected void onInitialize() {
    installController.get().initialize();
  }

  /** The API serves other apps; each call is gated in callUnchecked. */
  @Override
  protected boolean isCallerAllowed() {
    return true;
  }

  /**
   * The gate and QE refresh run outside the try, so a disabled API or a refresh error propagates
   * to the caller as a thrown exception rather than an error Bundle. Inside the try, a blocked
   * request or any handler exception becomes a Bundle whose only entry is "exception", built by
   * IpcExceptionHandler.
   */
  @SuppressLint("CatchGeneralException")
  @Override
  public Bundle callUnchecked(final String apiName, final String apiVersion, final Bundle args) {
    checkApiEnabled();
    refreshQeConfig();
    try {
      if (isBlocked(args)) {
        throw new OxInstallSdkException(
            ErrorType.INTERNAL_UNRECOVERABLE,
            StringUtils.format("api blocked"));
      }
      return apiHandler.get().handle(apiName, args);
    } catch (final Exception exc) {
      final Bundle error = new Bundle();
      error.putBundle("exception", exceptionSerializer.get().toBundle(exc));
      return error;
    }
  }

  /**
   * Refreshes the QE config only when the loader reports it is stale, before each request is
   * blocked or handled.
   */
  private void refreshQeConfig() {
    if (qeConfig.get().isRefreshNeeded()) {
      qeConfig.get().refresh();
    }
  }

  /**
   * A JSON parsing failure in the blocker is reported through ErrorLogger and treated as blocked,
   * so a malformed request is rejected.
   */
  private boolean isBlocked(final Bundle args) {
    try {
      return blockChecker.get().isBlocked(args);
    } catch (JSONException jsonException) {
      errorReporter.get()
          .reportException("OxInstallApiProvider_JSON_PARSING_FAILED", jsonException);
      return true;
    }
  }

  /**
   * Throws UnsupportedOperationException when the gate is off, which callUnchecked does not catch.
   */
  private void checkApiEnabled() {
    if (!apiToggle.get().isEnabled()) {
      throw new UnsupportedOperationException("Api is disabled");
    }
  }

  /**
   * This and the following Internal methods all throw, so call is the only working entry point of
   * this provider.
   */
  @Override
  protected String getTypeInternal(final Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(final Uri uri, final String selection, final String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(
      final Uri uri,
      final ContentValues values,
      final String selection,
      final String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
