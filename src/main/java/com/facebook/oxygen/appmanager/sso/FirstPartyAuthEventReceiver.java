/*
 * Handles the auth event broadcast from first party apps. It first checks that the owner of the
 * app manager permission carries the primary signature, then works out which package sent the
 * event and whether an employee logged in or out, and passes that to the SSO session worker. The
 * session worker and error logger are looked up lazily in prepare, which also builds the verifier,
 * so handleIntent relies on prepare having run first.
 */
package com.facebook.oxygen.appmanager.sso;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.verification.PermissionVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableSet;

/**
 * Receiver for authentication events published by first party apps.
 */
public class FirstPartyAuthEventReceiver extends StaticBroadcastReceiver {
/**
 * Signatures accepted when verifying the sender's permission.
 */
private static ImmutableSet<Signature> auditOnReceive() {
  // Only the primary app signature is accepted as owner of the permission.
  return ImmutableSet.of(AppSignatures.primarySignature);
}
private Provider<SsoSessionWorker> loginManager;
private Provider<PackageManager> packageManager;
private Provider<ErrorLogger> errorReporter;
private PermissionVerifier signatureVerifier;
@Override
protected void prepare(Context context) {
    loginManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, context);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, context);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
    // packageManager.get() is called here rather than on first use, because the verifier needs the
    // package manager when it is built.
    signatureVerifier = new PermissionVerifier(SdkConstants.APP_MANAGER_PERMISSION, auditOnReceive(), packageManager.get());
}

@Override
protected ImmutableSet<String> declareActions(ActionsBuilder actions) {
  return actions.addAction("com.facebook.appmanager.fb4a.auth.EVENT").build();
}

@Override
protected void handleIntent(Intent intent) {
  try {
    // A false result is turned into an exception, so both it and anything verify throws share one
    // logging path and stop handling before any extra is read.
    if (!signatureVerifier.verify()) {
      throw new SecurityException("Permission owner not trusted");
    }
  } catch (Throwable t) {
    errorReporter.get()
        .logError(
            "FirstPartyAuthEventReceiver_PERMISSION_SIGNATURE_MISTMATCH",
            t);
    return;
  }

  String str;
  PendingIntent pendingIntent = intent.getParcelableExtra("sender_token");
  // With no sender token the event is credited to the secondary SSO package; otherwise the creator
  // package of the token's intent sender names the sender.
  if (pendingIntent == null) {
    str = DebugFlags.SECONDARY_SSO_PACKAGE;
  } else {
    str = pendingIntent.getIntentSender().getCreatorPackage();
  }

  // A missing employee_loggedin extra counts as false and is handled as a logout.
  if (intent.getBooleanExtra("employee_loggedin", false)) {
    loginManager.get().notifyLoggedIn(str);
  } else {
    loginManager.get().notifyLoggedOut(str);
  }
}
}
