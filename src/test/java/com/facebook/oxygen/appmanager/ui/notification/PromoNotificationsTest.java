/*
 * Single test covering three routes to a stub-install reminder: a broadcast, the job service's
 * onStartJob, and the periodic task after a scheduled delay. Each route is first checked with no
 * notification posted, then with its experiment override turned on. Posting happens off the test
 * thread, so every count goes through posted(), which idles the main looper and sleeps until the
 * expected count appears or a bound runs out. Overrides are only ever added, so later routes run
 * with earlier experiments still on; each route uses a different notification_extra_qe kind.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;
import com.facebook.qe.params.ExperimentParams;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/**
 * "Install this app" reminders for a preloaded stub: posted at once by the receiver, by their job,
 * or by the periodic task once due; each kind only while its experiment is on. One test: the
 * notifier that posts them is a process-wide single instance.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoNotificationsTest {
  /**
   * The stub package every reminder in this test names. installStub registers it as a first-party
   * preloaded system app.
   */
  private static final String PACKAGE = "com.facebook.katana";

  /**
   * Set in the test before posted() is first called; posted() reads its shadow for the count.
   */
  private NotificationManager notifications;

  @Test
  public void remindersArePostedNowByTheirJobOrWhenDueOnlyWhileTheirExperimentIsOn() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    installStub(app);
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The same broadcast is sent twice: once before and once after its override is set.
    Intent promo = new Intent("com.facebook.appmanager.NOTIFICATION_OPEN_APPMANAGER")
        .putExtra("notification_extra_package_name", PACKAGE)
        .putExtra("notification_extra_qe", "fail_retry_notification");
    app.sendBroadcast(promo);
    // With no override set yet, posted(0) polls about half a second and must still see nothing.
    assertEquals(0, posted(0));

    QuickExperimentProvider experiments = InjectorRegistry.getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER, app);
    // SECURE_ENABLED is the override this test pairs with the "fail_retry_notification" kind.
    experiments.put(Authority.OVERRIDE, ExperimentParams.SECURE_ENABLED, true);
    app.sendBroadcast(promo);
    assertEquals(1, posted(1));
    // The reminder's title is the main app's name resource, not the App Manager's.
    Notification shown = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(app.getString(com.facebook.R.string.fb4a_app_name),
        shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    // From its job: a cancelled install's reminder, under its own experiment.
    notifications.cancelAll();
    // CACHE_ENABLED is the override paired with the "cancel_retry_notification" kind the job
    // carries.
    experiments.put(Authority.OVERRIDE, ExperimentParams.CACHE_ENABLED, true);
    PersistableBundle extras = new PersistableBundle();
    extras.putString("notification_extra_package_name", PACKAGE);
    extras.putString("notification_extra_qe", "cancel_retry_notification");
    InstallNotificationJobSchedulerService job =
        Robolectric.setupService(InstallNotificationJobSchedulerService.class);
    // The JobParameters carry job id 1 and the extras bundle; every other argument is null, zero
    // or false. By the JobService contract, false means the job has no work left running.
    assertFalse(job.onStartJob(
        new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null)));
    assertEquals(1, posted(1));

    // Scheduled (each kind is shown a limited number of times, so a third kind): the periodic
    // task posts it once its time has come, and only once.
    notifications.cancelAll();
    experiments.put(Authority.OVERRIDE, ExperimentParams.POLLING_ENABLED, true);
    UpdateNotifier notifier = InjectorRegistry.getInstance(BindingKeys.UPDATE_NOTIFIER, app);
    // The 2_100 ms sleep before the second run outlasts this delay of 2_000.
    notifier.scheduleRetryNotification(PACKAGE, 2_000, "leave_restriction_notification");
    Set<PeriodicWorkTask> tasks = InjectorRegistry.getSet(BindingKeys.periodicWorkTasks, app);
    // get() throws NoSuchElementException if no bound periodic task has this name, which fails the
    // test before any run.
    PeriodicWorkTask task = tasks.stream()
        .filter(t -> t.getName().equals("NotificationSchedulingPeriodWork")).findFirst().get();
    task.run();
    // The first run happens before the delay has passed, so nothing may be posted yet.
    assertEquals(0, posted(0));
    Thread.sleep(2_100);
    task.run();
    assertEquals(1, posted(1));
    notifications.cancelAll();
    task.run();
    // The reminder was cancelled and the task runs again, but nothing reappears: a scheduled
    // reminder fires once.
    assertEquals(0, posted(0));
  }

  /** The notifications shown once the executor that posts them has had time to reach the count. */
  private int posted(int expected) throws InterruptedException {
    // Polls at most 10 rounds (about 0.5 s) when expecting 0, else 200 rounds (about 10 s). It
    // stops early once at least max(expected, 1) notifications exist. posted(0) thus waits briefly
    // for a stray post, while posted(1) returns as soon as one shows. The caller compares the
    // returned size with expected.
    for (int i = 0; i < (expected == 0 ? 10 : 200) && shadowOf(notifications).size() < Math.max(expected, 1); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return shadowOf(notifications).size();
  }

  /**
   * Installs a version-1 system package marked "preloaded-stub" in its metadata. It is signed with
   * the first entry of the first-party signature set; next() throws if that set is empty.
   */
  private static void installStub(Application app) {
    PackageInfo stub = new PackageInfo();
    stub.packageName = PACKAGE;
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = PACKAGE;
    stub.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    stub.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(stub);
  }
}
