/*
 * Handles three provisioning broadcasts, first checking each sender with a verifier from
 * mVerifierFactory built for the provisioning permission and the first-party signature set. A
 * failed check drops the intent. Provisioning-complete exits unrestricted mode, stores any
 * employer id from the admin extras and schedules a GK fetch, while the other two actions schedule
 * a GK fetch or provisioning on the ProvisioningWorker. Every service is fetched from
 * ServiceLocator by slot index and binding key through mInjectionContext, which inject fills in.
 */
package com.facebook.oxygen.appmanager.provisioning;

import com.facebook.bindings.BindingIds;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.PersistableBundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeModule;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.PermissionVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.prefs.SharedPreferencesModule;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Receives provisioning-related broadcasts sent during Device Owner provisioning.
 */
public class DeviceOwnerProvisioningCompleteReceiver extends StaticBroadcastReceiver {

  /**
   * Null until inject runs; every getInstance call in this class resolves through it.
   */
  private InjectionContext mInjectionContext;

  /**
   * Package-private, so code in this package can swap the factory and change which verifier
   * auditOnReceive builds.
   */
  VerifierFactory mVerifierFactory = new DefaultVerifierFactory(this);

  private static final void inject(Context context, DeviceOwnerProvisioningCompleteReceiver receiver) {
    inject(ServiceLocator.get(context), receiver);
  }

  public static final void inject(InjectionContext injector, DeviceOwnerProvisioningCompleteReceiver receiver) {
    // The getInstance calls below use slot indexes 0 through 4 against this new context.
    receiver.mInjectionContext = new InjectionContext(5, injector);
  }

  @Override
  protected void prepare(final Context context) {
    // Fills mInjectionContext, which handleIntent and its helpers read.
    inject(context, this);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    // The same three strings are matched in handleIntent; an action added here without a matching
    // case falls into the default branch and is logged as unknown.
    return builder
        .addAction("com.facebook.oxygen.deviceowner.DEVICE_OWNER_PROVISIONING_COMPLETED")
        .addAction("com.facebook.oxygen.deviceowner.INITIAL_DISTRIBUTION_GK_FETCH")
        .addAction("com.facebook.oxygen.appmanager.PROVISIONING")
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // The sender check comes before the action is read, so a failed check stops every action,
    // unknown ones included.
    if (!auditOnReceive()) {
      return;
    }

    switch (intent.getAction()) {
      case "com.facebook.oxygen.deviceowner.DEVICE_OWNER_PROVISIONING_COMPLETED":
        onProvisioningComplete(intent);
        break;
      case "com.facebook.oxygen.deviceowner.INITIAL_DISTRIBUTION_GK_FETCH":
        ((ProvisioningWorker) ServiceLocator.getInstance(
                2, BindingIds.BindingKeys.PROVISIONING_WORKER, mInjectionContext))
            .scheduleGkFetch();
        break;
      case "com.facebook.oxygen.appmanager.PROVISIONING":
        ((ProvisioningWorker) ServiceLocator.getInstance(
                2, BindingIds.BindingKeys.PROVISIONING_WORKER, mInjectionContext))
            .scheduleProvisioning();
        break;
      // Unknown actions are only logged as a warning with the intent's string form; nothing is
      // scheduled.
      default:
        ((ErrorLogger) ServiceLocator.getInstance(
                0, BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext))
            .logWarning(
                "DeviceOwnerProvisioningCompleteReceiver_UNKNOWN_INTENT",
                intent.toString());
    }
  }

  /**
   * @return true if the broadcast was sent by a package signed by a trusted signing authority
   */
  private boolean auditOnReceive() {

    // A new verifier is made per broadcast, using the package manager from slot 1.
    final PermissionVerifier permissionVerifier =
        mVerifierFactory.createVerifier(
            SdkConstants.PROVISIONING_PERMISSION,
            getFirstPartySignatures(),
            (PackageManager) ServiceLocator.getInstance(
                1, SystemServiceModule.BindingIds.PACKAGE_MANAGER, mInjectionContext));

    // On failure the same tag and message go to both the error logger and DebugLogger, and the
    // caller returns without handling the intent.
    if (!permissionVerifier.verify()) {
      ((ErrorLogger) ServiceLocator.getInstance(
              0, BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext))
          .logWarning(
              "DeviceOwnerProvisioningCompleteReceiver_BROADCAST_INVALID_PERMISSION",
              "Failed to verify permission ownership of broadcast sender");
      DebugLogger.error(
          "DeviceOwnerProvisioningCompleteReceiver_BROADCAST_INVALID_PERMISSION",
          "Failed to verify permission ownership of broadcast sender");
      return false;
    }

    return true;
  }

  private void onProvisioningComplete(final Intent intent) {
    ((RestrictedModeController) ServiceLocator.getInstance(
            3, BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, mInjectionContext))
        .exitUnrestricted(
            UnrestrictedExitMode.AUTOMATIC,
            "deviceowner",
            "DeviceOwner provisioning complete");
    // Runs after unrestricted mode is exited and before the GK fetch is scheduled; the fetch is
    // the same one the GK_FETCH action triggers.
    saveEmployerId(intent);
    ((ProvisioningWorker) ServiceLocator.getInstance(
            2, BindingIds.BindingKeys.PROVISIONING_WORKER, mInjectionContext))
        .scheduleGkFetch();
  }

  private static ImmutableSet<Signature> getFirstPartySignatures() {
    // Builds a new immutable copy on each call and hands it to the factory as its Set<Signature>.
    return ImmutableSet.copyOf(SignatureSets.FIRST_PARTY_SIGNATURES);
  }

  // Saves the employer id from the admin extras bundle, if present.
  private void saveEmployerId(Intent intent) {
    PersistableBundle adminExtras =
        (PersistableBundle)
            intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    // With no admin extras bundle nothing is written, so any employer id stored earlier stays.
    if (adminExtras == null) {
      return;
    }
    // A null or empty employer_id is treated like a missing one and also leaves preferences
    // untouched.
    if (Strings.isNullOrEmpty(adminExtras.getString("employer_id"))) {
      return;
    }
    SharedPreferences prefs =
        (SharedPreferences) ServiceLocator.getInstance(
            4, BindingIds.BindingKeys.SHARED_PREFERENCES, mInjectionContext);
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // this method does not block on storage.
    prefs
        .edit()
        .putString(
            "/oxygen/app_manager/provisioning/employer_id",
            adminExtras.getString("employer_id"))
        .apply();
  }

  /**
   * Builds the verifier that auditOnReceive checks.
   */
  interface VerifierFactory {
    PermissionVerifier createVerifier(
        String permission, Set<Signature> signatures, PackageManager packageManager);
  }
}
