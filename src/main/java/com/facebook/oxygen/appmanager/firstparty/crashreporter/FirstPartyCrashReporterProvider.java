/*
 * Accepts one kind of write: an update on the crashdata uri carrying a process name, an ASL
 * session id and a ttl. It turns these into an AddedData record keyed by the calling package and a
 * SHA-1/Base64 hash of that package's signature, with expiry set to the clock's now plus the ttl.
 * Caller identity comes from CallerVerifier: isCallerAllowed only prepares it and lets every call
 * through. updateInternal then reads the CallerInfo and returns 0 without storing when the caller
 * is unverified, unknown or maps to several packages. Bad values are logged through ErrorLogger
 * and rejected with IllegalArgumentException.
 */
package com.facebook.oxygen.appmanager.firstparty.crashreporter;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedData;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataStorage;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.preloads.sdk.firstparty.contract.CrashReporterContract;

import java.util.regex.Pattern;

/**
 * ContentProvider through which verified callers save crash related metadata
 * (process name, ASL session ID and a time to live) for their package.
 *
 * Only updates of the crash data uri are supported; query, insert, delete
 * and call are rejected.
 */
public class FirstPartyCrashReporterProvider extends AbstractContentProvider {

  /**
   * Accepts 0 to 64 characters drawn only from hex digits and '-', anchored at both ends. For
   * example, a 36-character hyphenated UUID matches, while a string containing 'g' or 65
   * characters long does not.
   */
  private static final Pattern sessionIdPattern = Pattern
    .compile("^[0-9a-fA-F-]{0,64}$");

  /**
   * Built in onInitialize. Match code 1 stands for the crashdata path under
   * CrashReporterContract.AUTHORITY, and updateInternal accepts only that code.
   */
  private UriMatcher uriMatcher;

  /**
   * These injected dependencies are lazy: each is resolved from InjectorRegistry on its first
   * get(), not when the provider is constructed.
   */
  private final Provider<Clock> clock = InjectorRegistry.getLazy(
      BindingKeys.clock,
      this
    );

  private final Provider<AddedDataStorage> crashDataStore = InjectorRegistry.getLazy(
      BindingKeys.addedDataStorage,
      this
    );

  private final Provider<CallerVerifier> callerVerifier = InjectorRegistry.getLazy(
      BindingKeys.crashReporterCallerVerifier,
      this
    );

  private final Provider<ErrorLogger> errorReporter = InjectorRegistry.getLazy(
      BindingKeys.ERROR_LOGGER,
      this
    );

  @Override
  protected void onInitialize() {
    super.onInitialize();

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    uriMatcher.addURI(
        CrashReporterContract.AUTHORITY,
        "crashdata",
        1
      );
  }

  @Override
  protected boolean isCallerAllowed() {
    // prepare() is called on every incoming call, ahead of the getCallerInfo() lookup that
    // updateInternal performs.
    callerVerifier.get().prepare();
    // NOTE: check is performed inside #update(), where
    // the caller identity can be recovered.
    return true;
  }

  @Override
  protected Cursor queryInternal(
    Uri uri,
    String[] projection,
    String selection,
    String[] selectionArgs,
    String sortOrder
  ) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Bundle callUnchecked(
    String method,
    String arg,
    Bundle extras
  ) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(
    Uri uri,
    ContentValues values,
    String selection,
    String[] selectionArgs
  ) {
    // Any uri other than the crashdata path (match code 1) is logged and rejected with an
    // exception before the caller is examined.
    switch (uriMatcher.match(uri)) {
      case 1:
        break;

      default:
        errorReporter.get().logWarning(
            "FirstPartyCrashReporterProvider_UNRECOGNIZED_URI",
            uri.toString()
          );

        throw new IllegalArgumentException("Unrecognized uri: " + uri);
    }


    // A null package or signature means the caller could not be identified as a single verified
    // package. The update then reports 0 rows and stores nothing, rather than throwing.
    SignatureVerifier.CallerInfo callerInfo = callerVerifier.get().getCallerInfo();
    String callerPackage = getCallerPackage(callerInfo);

    if (callerPackage == null) {
      return 0;
    }

    String callerSignature = getCallerSignature(callerInfo);

    if (callerSignature == null) {
      return 0;
    }

    String processName = getProcessName(
      values,
      callerPackage
    );

    if (processName == null) {
      return 0;
    }

    // Unlike the caller checks above, a missing or invalid session id or ttl throws
    // IllegalArgumentException from the helpers, so nothing is stored.
    String aslSessionId = getAslSessionId(
      values,
      callerPackage,
      processName
    );

    long ttl = getTtl(
      values,
      callerPackage,
      processName
    );

    // getTtl has already checked that ttl is non-negative and capped it. For example, now() = 1000
    // and ttl 5000 give expiry 6000.
    long expiry = clock.get().now() + ttl;

    AddedData crashData =
      new AddedData(
        callerPackage,
        callerSignature,
        processName,
        aslSessionId,
        expiry
      );

    // Exactly one record is stored per successful call, and 1 is returned as the updated row
    // count.
    crashDataStore.get().store(crashData);

    return 1;
  }

  @Override
  protected Uri insertInternal(
    Uri uri,
    ContentValues values
  ) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(
    Uri uri,
    String selection,
    String[] selectionArgs
  ) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    // No MIME type is reported for any uri.
    return null;
  }

  // Helper methods:

  private String getCallerPackage(SignatureVerifier.CallerInfo callerInfo) {
    // Rejects a missing CallerInfo, one with no package names, or one the verifier did not mark as
    // verified.
    if (callerInfo == null || callerInfo.packageNames.isEmpty()
      || !callerInfo.verified) {
      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_UNKNOWN_CALLER_PACKAGE",
          "Caller is invalid"
        );

      return null;
    }

    // Several packages for one caller leave the package ambiguous, so the call is refused instead
    // of picking one.
    if (callerInfo.packageNames.size() > 1) {
      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_MULTIPLE_CALLER_PACKAGES",
          "More than 1 caller package was identified"
        );

      return null;
    }

    return callerInfo.packageNames.iterator()
      .next();
  }

  private String getCallerSignature(SignatureVerifier.CallerInfo callerInfo) {
    // Repeats the validity checks of getCallerPackage so the signature is only read from a
    // verified CallerInfo.
    if (callerInfo == null || callerInfo.packageNames.isEmpty()
      || !callerInfo.verified) {
      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_UNKNOWN_CALLER_PACKAGE",
          "Caller is invalid"
        );

      return null;
    }

    // The caller's signature bytes are hashed with SHA-1 and Base64-encoded; this string, not the
    // raw signature, goes into AddedData.
    return HashUtil.sha1Base64(
      callerInfo.signature.toByteArray()
    );
  }

  String getProcessName(
    ContentValues values,
    String callerPackage
  ) {
    // getAsString returns null when "process_name" is absent or holds null. Any other value,
    // including a non-string, is converted with toString().
    String processValues = values.getAsString("process_name");

    if (processValues == null) {
      String message = "Failed to get process name for " + callerPackage;

      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_PROCESS_MISSING",
          message
        );

      throw new IllegalArgumentException(message);
    }

    return processValues;
  }

  String getAslSessionId(
    ContentValues values,
    String callerPackage,
    String processName
  ) {
    // The session id must be present and must match sessionIdPattern. The warning for a bad
    // pattern includes the rejected value, while the exception message leaves it out.
    String aslSessionId = values.getAsString(CrashReporterContract.Columns.ASL_SESSION_ID);

    if (aslSessionId == null) {
      String message = "ASL session id was not provided" +
          callerPackage +
          "/" +
          processName;

      errorReporter.get().logWarning(
          "FirstPartyCrashReporterProvider_SESSION_MISSING",
          message
        );

      throw new IllegalArgumentException(message);
    }

    if (!isValidSessionId(aslSessionId)) {
      errorReporter.get().logWarning(
          "FirstPartyCrashReporterProvider_INVALID_ASL_SESSION_ID",
          "ASL session ID does not follow the expected pattern " +
              callerPackage +
              "/" +
              processName +
              "/" +
              aslSessionId
        );

      throw new IllegalArgumentException(
          "ASL session ID does not follow the expected pattern " +
              callerPackage +
              "/" +
              processName
        );
    }

    return aslSessionId;
  }

  boolean isValidSessionId(String sessionId) {
    // matches() requires the whole string to fit the pattern, not just a substring.
    return sessionIdPattern.matcher(sessionId).matches();
  }

  long getTtl(
    ContentValues values,
    String callerPackage,
    String processName
  ) {
    // getAsLong also parses numeric strings. A value that cannot be read as a long yields null and
    // is treated as missing.
    Long ttlValue = values.getAsLong(CrashReporterContract.Columns.TTL);

    if (ttlValue == null) {
      String message = "ttl was not provided by " +
          callerPackage +
          "/" +
          processName;

      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_TTL_MISSING",
          message
        );

      throw new IllegalArgumentException(message);
    }

    // Zero is allowed and gives an expiry equal to the current clock value.
    if (ttlValue < 0) {
      String message = "a negative ttl was provided by " +
          callerPackage +
          "/" +
          processName;

      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_TTL_NEGATIVE",
          message
        );

      throw new IllegalArgumentException(message);
    }

    // Values above 86400000 are clamped rather than rejected. For example, a ttl of 90000000 is
    // logged and replaced by 86400000, while 86400000 itself passes unchanged.
    if (ttlValue > 86400000L) {
      errorReporter.get()
        .logWarning(
          "FirstPartyCrashReporterProvider_TOO_BIG_TTL",
          "TTL provided by " +
              callerPackage +
              "/" +
              processName +
              " exceeds the limit - 86400000"
        );

      return 86400000L;
    }

    return ttlValue;
  }
}
