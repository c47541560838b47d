/*
 * Exposes the modules API as a content provider. call() dispatches session operations by method
 * name, and openFile serves module files for session URIs. Each entry first checks
 * ModulesApiKillSwitch, then resolves the calling package and passes it to the matching handler.
 * That package is either the name preset on the kill switch for in-process calls, or the single
 * package of a signature-verified external caller. Failures in call() come back inside the
 * response Bundle under "exception", while openFile failures surface as FileNotFoundException.
 */
package com.facebook.oxygen.appmanager.modules.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.modules.api.session.CancelHandler;
import com.facebook.oxygen.appmanager.modules.api.session.CreateSessionHandler;
import com.facebook.oxygen.appmanager.modules.api.session.ModuleFileHandler;
import com.facebook.oxygen.appmanager.modules.api.session.SessionStateHandler;
import com.facebook.oxygen.appmanager.modules.api.session.SessionStatesHandler;
import com.facebook.oxygen.appmanager.modules.api.session.StartSessionHandler;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.io.FileNotFoundException;

/**
 * Content provider exposing the modules API to trusted callers.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModulesApiProvider extends AbstractContentProvider {

  private final Provider<SessionStatesHandler> allSessionStatesHandler =
      InjectorRegistry.getProvider(BindingKeys.ALL_SESSION_STATES_HANDLER, this);
  private final Provider<SessionStateHandler> sessionStateHandler =
      InjectorRegistry.getProvider(BindingKeys.SESSION_STATE_HANDLER, this);
  private final Provider<IpcExceptionHandler> exceptionSerializer =
      InjectorRegistry.getProvider(BindingKeys.IPC_EXCEPTION_HANDLER, this);
  private final Provider<ModulesCallerVerifier> callerVerifier =
      InjectorRegistry.getProvider(BindingKeys.MODULES_CALLER_VERIFIER, this);
  private final Provider<StartSessionHandler> installHandler =
      InjectorRegistry.getProvider(BindingKeys.START_SESSION_HANDLER, this);
  private final Provider<CreateSessionHandler> deleteHandler =
      InjectorRegistry.getProvider(BindingKeys.DELETE_HANDLER, this);
  private final Provider<CancelHandler> cancelHandler =
      InjectorRegistry.getProvider(BindingKeys.CANCEL_HANDLER, this);
  private final Provider<ModuleFileHandler> openFileHandler =
      InjectorRegistry.getProvider(BindingKeys.MODULE_FILE_HANDLER, this);
  private final Provider<ModulesApiKillSwitch> killSwitch =
      InjectorRegistry.getProvider(BindingKeys.MODULES_API_KILL_SWITCH);

  private UriMatcher uriMatcher;


  @Override
  @SuppressLint("CatchGeneralException")
  public Bundle callUnchecked(String method, String arg, Bundle request) {
    // This check runs outside the try block, so a disabled API throws
    // UnsupportedOperationException to the caller instead of being packed into the response.
    ensureApiEnabled();

    // Handlers therefore always receive a non-null Bundle.
    if (request == null) {
      request = new Bundle();
    }

    Bundle response;

    try {
      // Resolved inside the try, so a SecurityException for an untrusted caller is serialized like
      // any handler failure.
      String callingPackage = resolveCallerPackage();
      switch(method) {
        case "install":
          response = installHandler.get().startSession(callingPackage, request);
          break;
        case "delete":
          response = deleteHandler.get().createSession(callingPackage, request);
          break;
        case "cancel":
          response = cancelHandler.get().cancelSession(callingPackage, request);
          break;
        case "get_module_session_state":
          response = sessionStateHandler.get().getState(callingPackage, request);
          break;
        case "get_all_module_session_states":
          response = allSessionStatesHandler.get().getStates(callingPackage);
          break;
        default:
          // Unknown method names also land in the catch block and produce a response holding only
          // the exception bundle.
          throw new IllegalArgumentException("Call for method '" + method +
              "' is not supported");
      }
    } catch (Exception ex) {
      // On failure, the response carries only the serialized exception and no handler result.
      response = new Bundle();
      Bundle exceptionBundle = exceptionSerializer.get().toBundle(ex);
      response.putBundle("exception", exceptionBundle);
    }

    return response;
  }

  @Override
  protected void onInitialize() {
    super.onInitialize();
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Matches authority/<package>/sessions/<number>/<name>. The # needs a numeric segment, so
    // "sessions/abc/x" gives NO_MATCH and openFile rejects it. Match code 1 is the value
    // openFileUnchecked switches on.
    uriMatcher.addURI(ModulesContract.AUTHORITY, "*/sessions/#/*", 1);
  }

  @Override
  protected int deleteInternal(Uri uri, String s, String[] strings) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues contentValues) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected boolean isCallerAllowed() {
    // Every caller passes this gate once prepare has run. Trust is decided per call in
    // resolveCallerPackage.
    callerVerifier.get().prepare();
    return true;
  }

  @Override
  protected Cursor queryInternal(Uri uri, String[] strings, String s, String[] aStrings,
  String s1) {
    throw new UnsupportedOperationException();
  }

  @Override
  @SuppressLint("CatchGeneralException")
  public ParcelFileDescriptor openFileUnchecked(Uri uri, String mode) {
    ensureApiEnabled();

    try {
      String callingPackage = resolveCallerPackage();

      int type = uriMatcher.match(uri);

      switch (type) {
        case 1:
          return openFileHandler.get().openModuleFile(callingPackage, uri);
        default:
          throw new UnsupportedOperationException("Unsupported uri: " + uri);
      }
    } catch (Exception e) {
      FileNotFoundException fileNotFoundException =
          new FileNotFoundException("Exception for uri: " + uri);
      fileNotFoundException.initCause(e);
      // Every failure, security errors included, is rethrown as a FileNotFoundException carrying
      // the original cause. It is thrown unchecked because this override declares no checked
      // exceptions.
      throw sneakyThrow(fileNotFoundException);
    }
  }

  @Override
  protected int updateInternal(Uri uri, ContentValues contentValues, String s, String[] strings) {
    throw new UnsupportedOperationException();
  }

  private String resolveCallerPackage() {
    String callingPackages;

    // getCallingUid equals this app's own uid for calls from its own process, including direct
    // calls made outside any binder transaction.
    if (Binder.getCallingUid() == Process.myUid()) {
      // Calls from this process use the package name set on the kill switch beforehand.
      String packageName = killSwitch.get().getCallerPackage();
      if (StringUtils.isEmpty(packageName)) {
        throw new IllegalStateException("Internal call without setting package name first");
      }
      callingPackages = packageName;
    } else {
      // External callers must be trusted and map to exactly one package.
      SignatureVerifier.CallerInfo verificationResult = callerVerifier.get()
          .getCallerInfo();

      if (verificationResult == null) {
        throw new SecurityException("No trusted caller");
      }
      if (!verificationResult.verified) {
        throw new SecurityException("Caller not trusted");
      }
      // A uid shared by several packages yields more than one name and is rejected, so every
      // handler acts for exactly one package.
      if (verificationResult.packageNames.size() != 1) {
        throw new SecurityException("No unique package name for caller");
      }

      callingPackages = verificationResult.packageNames.iterator().next();
    }

    return callingPackages;
  }

  private void ensureApiEnabled () {
    if (!killSwitch.get().isEnabled()) {
      throw new UnsupportedOperationException("Api is disabled");
    }
  }

  // Throws a checked exception from a method that does not declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the erased type parameter is unchecked, so the checked exception gets past the
    // compiler. The RuntimeException return type only lets callers write "throw sneakyThrow(...)"
    // and is never actually returned.
    throw (T) thrown;
  }
}
