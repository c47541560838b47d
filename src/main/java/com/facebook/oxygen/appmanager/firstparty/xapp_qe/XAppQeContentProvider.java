/*
 * Read-only content provider that answers cross-app queries for a single QE parameter. A URI of
 * the form qe_parameter_identifier_arg/<name>/should_log_exposure_arg/<bool> is split into an
 * identifier and an exposure flag. The value for them is fetched from the injected
 * XAppQeParameterProvider and returned as a cursor with one row and one column. onInitialize has
 * to run before queryInternal, because it builds the URI matcher. Delete, insert and update log a
 * warning and throw UnsupportedOperationException; unrecognized URIs or value types log a warning
 * and throw IllegalArgumentException.
 */
package com.facebook.oxygen.appmanager.firstparty.xapp_qe;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.settings.FirstPartySignatureVerifier;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.xapp_qe.XAppQeContract;
import com.facebook.oxygen.preloads.sdk.firstparty.xapp_qe.XAppQeParameterIdentifier;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This content provider handles QE parameter queries from caller apps.
 *
 * The QE parameter name and whether to log the exposure are taken from the query URI, and the
 * parameter value is returned in the query response.
 */
public class XAppQeContentProvider extends AbstractContentProvider {

  /**
   * Resolved lazily by binding key, while the two providers below are resolved with this provider
   * instance passed as the context.
   */
  private final Provider<XAppQeParameterProvider> parameterProvider =
      InjectorRegistry.getLazy(BindingKeys.X_APP_QE_PARAMETER_PROVIDER);

  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, this);

  private final Provider<FirstPartySignatureVerifier> settings =
      InjectorRegistry.getProvider(BindingKeys.FIRST_PARTY_SIGNATURE_VERIFIER, this);

  private UriMatcher uriMatcher;

  @Override
  protected void onInitialize() {
    // Code 1 is the only route, and each star matches one path segment, so the second and fourth
    // segments carry the identifier and the flag; any other URI yields NO_MATCH (-1) and falls to
    // the default branch of queryInternal.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // content:authority/qe_parameter_identifier_arg/[parameter name]/should_log_exposure_arg/[bool]
    uriMatcher.addURI(
        XAppQeContract.AUTHORITY,
        "qe_parameter_identifier_arg/*/should_log_exposure_arg/*",
        1);
  }

  @Override
  protected boolean isCallerAllowed() {
    // The signature verifier runs on every caller check; the method returns true once verify
    // returns, and any exception verify throws propagates.
    settings.get().verify();
    return true;
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    // No MIME type is reported for any URI.
    return null;
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    errorReporter.get().logWarning("XAppQeContentProvider_DELETION_INVOKED", uri.toString());
    throw new UnsupportedOperationException("deletion invoked");
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    errorReporter.get().logWarning("XAppQeContentProvider_INSERTION_INVOKED", uri.toString());
    throw new UnsupportedOperationException("insertion invoked");
  }

  @Override
  protected Cursor queryInternal(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    List<String> columnNames;
    List columnValues;
    switch (uriMatcher.match(uri)) {
      case 1:
        // Example: a path of qe_parameter_identifier_arg/SomeParam/should_log_exposure_arg/true
        // looks up SomeParam with exposure logging turned on.
        Object paramValue = getParameterValue(uri);
        if (paramValue instanceof Boolean) {
          columnNames = new ArrayList<>(Arrays.asList("qe_parameter_identifier_arg"));
          // Booleans are stored as 1 or 0 in the single column, so callers read them as integers.
          columnValues = new ArrayList<>(
              Arrays.asList(((Boolean) paramValue).booleanValue() ? 1 : 0));
        } else if (paramValue instanceof Long) {
          columnNames = new ArrayList<>(Arrays.asList("qe_parameter_identifier_arg"));
          // Long values go into the row unchanged.
          columnValues = new ArrayList<>(Arrays.asList(paramValue));
        } else {
          errorReporter.get().logWarning(
              "XAppQeContentProvider_ILLEGAL_ARGUMENT",
              "Unknown identifier type: " + uri);
          // The exception message carries the identifier extracted again from the URI, while the
          // logged warning carries the whole URI.
          throw new IllegalArgumentException(
              "Unknown identifier type." + extractIdentifier(uri));
        }
        break;
      default:
        errorReporter.get().logWarning("XAppQeContentProvider_UNRECOGNIZED_URI", uri.toString());
        // Any URI the matcher did not map to code 1 ends here.
        throw new IllegalArgumentException("Unrecognized uri: " + uri);
    }

    // Both accepted branches build a list with exactly one name, so the cursor always has one
    // column and receives one row.
    MatrixCursor cursor =
        new MatrixCursor(columnNames.toArray(new String[columnNames.size()]));
    cursor.addRow(columnValues);
    return cursor;
  }

  @Override
  protected int updateInternal(
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {
    errorReporter.get().logWarning("XAppQeContentProvider_UPDATE_INVOKED", uri.toString());
    throw new UnsupportedOperationException("update invoked");
  }

  /**
   * The identifier and the exposure flag are both parsed before the parameter provider is called,
   * so a missing part throws first.
   */
  Object getParameterValue(Uri uri) {
    XAppQeParameterIdentifier identifier = XAppQeParameterIdentifier.getXAppQeParameterIdentifier(
        extractIdentifier(uri));
    boolean shouldLogExposure = extractShouldLogExposure(uri);
    return parameterProvider.get().getParameterValue(identifier, shouldLogExposure);
  }

  private String extractIdentifier(Uri uri) {
    // Index 1 is the segment after qe_parameter_identifier_arg, for example SomeParam in the
    // example path.
    String identifier = uri.getPathSegments().get(1);
    if (StringUtils.isEmpty(identifier)) {
      errorReporter.get().logWarning(
          "XAppQeContentProvider_ILLEGAL_ARGUMENT",
          "Parameter identifier is not specified: " + uri);
      throw new IllegalArgumentException("Parameter identifier is not specified.");
    }
    return identifier;
  }

  private boolean extractShouldLogExposure(Uri uri) {
    String shouldLogExposure = uri.getLastPathSegment();
    if (StringUtils.isEmpty(shouldLogExposure)) {
      errorReporter.get().logWarning(
          "XAppQeContentProvider_ILLEGAL_ARGUMENT",
          "Should log exposure boolean is not specified: " + uri);
      throw new IllegalArgumentException("Should log exposure boolean is not specified.");
    }
    // Only the exact lowercase string true turns logging on; values such as TRUE or 1 give false.
    return shouldLogExposure.equals("true");
  }
}
