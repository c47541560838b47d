/*
 * Shows a dialog asking whether to install a target package alongside a main package, with both
 * names read from intent extras, and acts on the user's answer. On every start it checks the
 * target with InstalledPackageChecker: if the target is already a non-stub install, the activity
 * finishes without showing anything. The dialog reports back through onToggled. If the activity
 * was started for a result, the decision goes back to the caller. Otherwise an accepted decision
 * starts the install through CrossInstallUpdateListener. The shown, accepted and declined steps
 * each log an analytics event that carries both package names when it is sampled.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.CrossInstallEvents;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;
import com.facebook.oxygen.appmanager.ui.dialog.CrossInstallDialogFragment;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory;
import com.facebook.oxygen.appmanager.ui.dialog.listener.ToggleListener;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.google.common.base.Preconditions;

/**
 * Displays the cross install dialog to let the user decide whether to allow
 * the cross install.
 */
public class CrossInstallActivity extends AuditedFragment implements ToggleListener {
  private final Provider<InstallDialogFactory> dialogFactory =
      InjectorRegistry.getProvider(BindingKeys.INSTALL_DIALOG_FACTORY_ID, this);
  /**
   * This provider is resolved without the activity as source, unlike the other three, since the
   * listener is a shared instance rather than one tied to this activity.
   */
  private final Provider<CrossInstallUpdateListener> crossInstallListener =
      InjectorRegistry.getProvider(BindingKeys.CROSS_INSTALL_UPDATE_LISTENER_ID);
  private final Provider<AnalyticsLogger> analyticsLogger =
      InjectorRegistry.getProvider(BindingKeys.ANALYTICS_LOGGER_ID, this);
  private final Provider<InstalledPackageChecker> packageChecker =
      InjectorRegistry.getProvider(BindingKeys.INSTALLED_PACKAGE_CHECKER_ID, this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context in the one LocaleSettings builds, so strings loaded through this
    // activity, the dialog's included, come from that context.
    super.attachBaseContext(LocaleSettings.createLocalizedContext(base));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The check runs in onStart rather than onCreate, so returning to the activity after the
    // target got fully installed closes it instead of showing the dialog again.
    String targetPackage = getIntent().getStringExtra("cross_install_target");
    // A missing extra makes isNonStubInstall return false, which leads into
    // showCrossInstallDialog, where checkNotNull throws.
    if (packageChecker.get().isNonStubInstall(targetPackage)) {
      finish();
    } else {
      showCrossInstallDialog();
    }
  }

  @Override
  public void onToggled(boolean toggled) {
    // The decision is logged before the null check below, so it is recorded even if the extra is
    // missing.
    logEvent(toggled ? CrossInstallEvents.acceptedEvent : CrossInstallEvents.declinedEvent);
    final String targetPackage = getIntent().getStringExtra("cross_install_target");
    Preconditions.checkNotNull(targetPackage);
    // getCallingActivity is non-null only when started with startActivityForResult; the result is
    // always RESULT_OK, and a decline is encoded as "invalid_package_name", the same marker
    // CrossInstallUpdateListener.onChanged ignores.
    if (getCallingActivity() != null) {
      Intent resultData = new Intent();
      resultData.putExtra(
          "install_decision_for_activity_result",
          toggled ? targetPackage : "invalid_package_name");
      setResult(Activity.RESULT_OK, resultData);
    } else if (toggled) {
      boolean isMobileDownloadAllowed =
          getIntent().getBooleanExtra("allow_mobile_download", false);
      crossInstallListener.get().startCrossInstall(targetPackage, isMobileDownloadAllowed);
    }
    // Reached in every branch, so the activity closes after any single answer.
    finish();
  }

  /**
   * Extra params and the final log() call happen only when the builder reports the event as
   * sampled; extras are read here each time and may be added as null.
   */
  private void logEvent(EventType event) {
    EventBuilder crossInstallLogger = analyticsLogger.get().log(event);
    if (crossInstallLogger.isSampled()) {
      String mainPackage = getIntent().getStringExtra("main_package");
      String targetPackage = getIntent().getStringExtra("cross_install_target");
      crossInstallLogger.addParam("main_package", mainPackage);
      crossInstallLogger.addParam("target_package", targetPackage);
      crossInstallLogger.log();
    }
  }

  private void showCrossInstallDialog() {
    Intent intent = getIntent();
    // Both extras are required; a missing one throws NullPointerException before the dialog is
    // built or the shown event is logged.
    String mainPackage =
        Preconditions.checkNotNull(intent.getStringExtra("main_package"));
    String targetPackage =
        Preconditions.checkNotNull(intent.getStringExtra("cross_install_target"));
    CrossInstallDialogFragment dialog =
        dialogFactory.get().createSimpleDialog(mainPackage, targetPackage);
    logEvent(CrossInstallEvents.dialogShownEvent);
    dialog.show(getSupportFragmentManager(), "CrossInstallDialogFragment");
  }
}
