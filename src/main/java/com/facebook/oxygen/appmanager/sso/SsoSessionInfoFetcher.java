/*
 * Reads the current user id and access token from the content provider of a registered SSO package
 * and wraps them in SsoSessionInfo. fetchUsingProvider first requires a registry entry for the
 * package. It then uses isProviderValid to confirm that the package declares the expected provider
 * authority and is signed only with the primary signature, and only after that queries the first
 * row of the provider. Each checked failure logs a warning or error and returns null instead of
 * throwing.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.integration.authority.SsoProviderAuthority;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Fetches SSO session info from the content provider of an SSO package.
 */
public class SsoSessionInfoFetcher {
    /**
     * The collaborators are lazy providers resolved through injectionScope and fetched with get()
     * where they are used.
     */
    private final Provider<ContentResolver> contentResolver;
    private final Provider<ErrorLogger> errorReporter;
    private final Provider<PackageManager> packageManager;
    private final Provider<AuthReceiverRegistry> receiverRegistry;
    private InjectionContext injectionScope;

    /**
     * Unlike the singletons, each call builds a new fetcher inside the injector's scope.
     */
    public static final SsoSessionInfoFetcher getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new SsoSessionInfoFetcher(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public SsoSessionInfoFetcher(InjectionContext scopeAware) {
        injectionScope = new InjectionContext(0, scopeAware);
        receiverRegistry = InjectorRegistry.getLazy(BindingIds.BindingKeys.AUTH_RECEIVER_REGISTRY_PROVIDER_ID, injectionScope);
        contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionScope);
        packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
        errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    }


    /**
     * Sole entry point, which delegates wholly to the provider-based path.
     */
    SsoSessionInfo fetchSessionInfo(final String packageName) {
        return fetchUsingProvider(packageName);
    }

    SsoSessionInfo fetchUsingProvider(final String packageName) {
        DebugLogger.debug("SsoSessionInfoFetcher", "fetchUsingIntegrationApi: %s", packageName);

        // Rejects unlisted packages, and null, before the package manager is touched, so only
        // registry packages are ever queried.
        if (!receiverRegistry.get().hasReceiverFor(packageName)) {
            errorReporter.get()
                    .logWarning("SsoSessionInfoFetcher_UNSUPPORTED_SSO_PACKAGE", packageName);
            return null;
        }

        final String providerAuthority = SsoProviderAuthority.get(packageName);
        // Validation comes before the client is acquired, so the provider of an unverified package
        // is never contacted.
        if (!isProviderValid(packageName, providerAuthority)) {
            return null;
        }

        // An unstable client means a crash in the provider's process surfaces as a RemoteException
        // from the query rather than taking this process down, and the client must be released in
        // finally.
        final ContentProviderClient client =
                contentResolver.get().acquireUnstableContentProviderClient(providerAuthority);
        if (client == null) {
            errorReporter.get()
                    .logWarning("SsoSessionInfoFetcher_NULL_PROVIDER_CLIENT", "No provider client available.");
            return null;
        }

        Cursor cursor = null;
        try {
            // Provider URIs are of format: content://<authority> (with no path).
            final Uri uri = Uri.parse("content://" + providerAuthority);
            // Projection, selection and sort are all null, so the provider decides which columns
            // and rows come back.
            cursor = client.query(uri, null, null, null, null);
            if (cursor == null) {
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_NULL_CURSOR", "Null cursor.");
                return null;
            }

            // Only the first row is read, and an empty result counts as a failure.
            if (!cursor.moveToFirst()) {
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_EMPTY_CURSOR", "Null cursor.");
                return null;
            }

            // Extract Access Token and/or Uid from cursor
            int uidIndex = cursor.getColumnIndex("uid");
            int accessTokenIndex = cursor.getColumnIndex("access_token");
            int failureReasonIndex = cursor.getColumnIndex("failure_reason");

            final String userId = cursor.getString(uidIndex);
            final Secret accessToken = Secret.fromStringTransitional(cursor.getString(accessTokenIndex));
            final String failureReason = cursor.getString(failureReasonIndex);

            // A row without a user id or token counts as a failed login, and the provider's
            // failure_reason text is logged in its place.
            if (TextUtils.isEmpty(userId) || Secret.isNullOrEmpty(accessToken)) {
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_FAILED_CURSOR", failureReason);
                return null;
            }

            return new SsoSessionInfo(
                    packageName,
                    userId,
                    accessToken);
        } catch (RemoteException ex) {
            // RemoteException covers the provider process dying or failing across the binder call.
            errorReporter.get().logError("SsoSessionInfoFetcher_REMOTE_EXCEPTION", ex);
            return null;
        } finally {
            // The cursor is closed before the client is released, and both run on every exit from
            // the try, including the early null returns.
            if (cursor != null) {
                cursor.close();
            }
            client.release();
        }
    }

    /**
     * Checks that the package exposes the given provider authority and is signed
     * with exactly one signature, the expected one.
     */
    boolean isProviderValid(final String packageName, final String providerAuthority) {
        // Two package lookups are made: one for providers, including disabled ones, and a second
        // for signatures.
        try {
            // Check if the package supports the requested provider.
            final PackageInfo providersInfo =
                    packageManager.get().getPackageInfo(
                            packageName,
                            PackageManager.GET_PROVIDERS
                                    | PackageManager.GET_DISABLED_COMPONENTS);
            // providers is null when the package declares none.
            if (providersInfo.providers == null) {
                // package has no providers at all.
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_MISSING_PROVIDER", "No providers.");
                return false;
            }

            boolean providerAuthorityExists = false;
            // Stops at the first provider whose authority matches exactly; equals is called on
            // providerAuthority, so it must not be null.
            for (final ProviderInfo provider : providersInfo.providers) {
                if (providerAuthority.equals(provider.authority)) {
                    providerAuthorityExists = true;
                    break;
                }
            }
            if (!providerAuthorityExists) {
                // package does not support the requested provider.
                final String errorMessage = StringUtils.format(
                        "Provider '%s' is missing from %d (%s)",
                        providerAuthority,
                        providersInfo.versionCode,
                        providersInfo.versionName);
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_MISSING_PROVIDER", errorMessage);
                return false;
            }

            // Check the package signature.
            final PackageInfo signaturesInfo =
                    packageManager.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (signaturesInfo.signatures == null || signaturesInfo.signatures.length == 0) {
                // package has no signatures at all.
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_MISSING_SIGNATURE", "No signature present.");
                return false;
            }

            // Exactly one signature is required, so a package signed with the primary key plus any
            // other key is rejected.
            if (signaturesInfo.signatures.length > 1) {
                // SSO packages cannot have more than a single signature
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_MULTIPLE_SIGNATURE", "Multiple signatures.");
                return false;
            }

            // Check the single signature of the SSO package.
            final Signature signature = signaturesInfo.signatures[0];
            // Signature equality compares the raw signature bytes.
            if (!AppSignatures.primarySignature.equals(signature)) {
                // package does not support the right signatures.
                errorReporter.get()
                        .logWarning("SsoSessionInfoFetcher_WRONG_SIGNATURE", "Wrong signature.");
                return false;
            }

            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that case is logged as a missing package instead of being passed on.
            errorReporter.get()
                    .logWarning("SsoSessionInfoFetcher_MISSING_PACKAGE", "App is not installed: " + packageName);
            return false;
        }
    }
}
