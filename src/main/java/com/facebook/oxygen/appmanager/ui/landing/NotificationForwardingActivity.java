/*
 * Short-lived activity that handles a notification tap. In onCreate it sets up injection, logs an
 * install-success result when the referrer asks for it, and starts the named package's launcher
 * activity in a new cleared task. It then finishes in the same onCreate, whatever the outcome. All
 * services come from the injector stored by injectActivity.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.ui.notification.NotificationLogger;
import com.facebook.oxygen.appmanager.ui.notification.NotificationModule;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.util.UiModule;
import com.facebook.oxygen.common.activity.ActivityListenerModule;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.google.common.base.Optional;

public class NotificationForwardingActivity extends AuditedFragment {
 private InjectionContext injector;

  public static final void injectActivity(InjectionContext injectionContext, NotificationForwardingActivity activity) {
    // handleLaunchIntent looks up every service through this wrapped context.
    activity.injector = new InjectionContext(4, injectionContext);
  }

  private static final void injectFromContext(Context context, NotificationForwardingActivity activity) {
    injectActivity(ServiceLocator.get(context), activity);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Injection has to come before handleLaunchIntent, because that method reads this.injector.
    injectFromContext(this, this);
    handleLaunchIntent(getIntent());
    // Called on every path, so the activity closes after a single pass even when nothing was
    // launched.
    finish();
  }

  private void handleLaunchIntent(Intent intent) {
    // Both extras are required. Without either one, nothing is logged and nothing is launched.
    if (intent.hasExtra("package_name") && intent.hasExtra("referrer")) {
      String packageName = intent.getStringExtra("package_name");
      String referrer = intent.getStringExtra("referrer");
      // Only the "install_success" referrer is logged. Every referrer with a package name still
      // reaches the launch step below.
      if (referrer.equals("install_success")) {
        String notifIsZr;
        String notifIsManual;
        String notifImportance;
        boolean isUpdate = intent.getBooleanExtra("is_update", false);
        // The optional notification attributes stay null when the intent does not carry them.
        if (intent.hasExtra("notif_is_zr")) {
          notifIsZr = intent.getStringExtra("notif_is_zr");
        } else {
          notifIsZr = null;
        }
        if (intent.hasExtra("notif_is_manual")) {
          notifIsManual = intent.getStringExtra("notif_is_manual");
        } else {
          notifIsManual = null;
        }
        if (intent.hasExtra("notif_importance")) {
          notifImportance = intent.getStringExtra("notif_importance");
        } else {
          notifImportance = null;
        }
        // Always the string "true". The success flag passed after notif_id is likewise always
        // true, and notif_id defaults to 0.
        String installVerification = Boolean.toString(true);
        String notifTag = null;
        if (intent.hasExtra("notif_tag")) {
          notifTag = intent.getStringExtra("notif_tag");
        }
        ((NotificationLogger) ServiceLocator.getInstance(2, NotificationModule.NotificationResources.iconRes, this.injector)).logInstallResult(
            packageName,
            notifTag,
            intent.getIntExtra("notif_id", 0),
            true,
            isUpdate,
            notifIsZr,
            notifIsManual,
            notifImportance,
            installVerification);
      }

      // Absent when the package has no activity that resolves as a launcher entry.
      Optional<Intent> launchIntent = ((LauncherIntentProvider) ServiceLocator.getInstance(1, UiModule.Bindings.launcherIntentBinding, this.injector)).resolveLauncherIntent(packageName);

      // When nothing resolves, no activity is started and onCreate simply finishes.
      if (launchIntent.isPresent()) {
        Intent newIntent = launchIntent.get();
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        newIntent.setFlags(268468224);
        ((ActivityNavigator) ServiceLocator.getInstance(0, ActivityListenerModule.Keys.auxiliaryKey, this.injector)).tryStartActivity(this, newIntent, null);
      }
    }
  }
}
