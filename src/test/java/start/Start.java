package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationErrorReport;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's launcher behind ./start (see README "Start"): Robolectric boots the app from the
 * manifest, this runs the one component named in -Dstart.args and prints what a user or caller
 * would see. The app's log lines stream to stdout (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class,
    com.facebook.oxygen.appmanager.download.HostDownloadManager.class})
public class Start {
  static final String BASE = "com.facebook.oxygen.appmanager";

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println(awaitInit(app).isInitialized() ? "init: done" : "init: not done in 60 s");
    settle();
    List<String> args = new ArrayList<>();
    for (String a : System.getProperty("start.args", "").split("\n")) {
      if (!a.isEmpty()) {
        args.add(a);
      }
    }
    if (args.isEmpty()) {
      return;
    }
    String what = args.get(0);
    String target = args.size() > 1 ? args.get(1) : "";
    Intent intent = new Intent();
    List<String> rest = parse(args.subList(2, args.size()), intent);
    switch (what) {
      case "activity":
        Activity activity =
            Robolectric.buildActivity(load(target, Activity.class), intent.setClassName(app,
                name(target))).setup().get();
        settle();
        print("screen " + activity.getClass().getName(), activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
          if (dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
          }
        }
        break;
      case "broadcast":
        app.sendBroadcast(intent.setAction(target));
        break;
      case "service":
        android.app.Service service = Robolectric.buildService(load(target, android.app.Service.class),
            intent.setClassName(app, name(target))).create().startCommand(0, 1).get();
        // A JobService is started as the job scheduler would; a bound service is bound.
        if (service instanceof android.app.job.JobService) {
          android.app.job.JobService job = (android.app.job.JobService) service;
          System.out.println("job started: " + job.onStartJob(null));
          settle();
          System.out.println("job finished: " + shadowOf(job).getIsJobFinished()
              + ", reschedule: " + shadowOf(job).getIsRescheduleNeeded());
        } else if (service instanceof androidx.core.app.JobIntentService) {
          // A JobIntentService gets the intent as its work, on a worker thread as the job
          // scheduler would hand it.
          java.lang.reflect.Method work =
              androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
          work.setAccessible(true);
          QueuedWorkScheduler.offMainThread(() -> work.invoke(service, intent));
        } else {
          android.os.IBinder binder = service.onBind(intent);
          if (binder != null) {
            System.out.println("bound: " + binder);
          }
        }
        break;
      case "query":
        // Another app's query or call reaches a provider on a binder thread, not the main one.
        try (Cursor c = QueuedWorkScheduler.offMainThread(
            () -> app.getContentResolver().query(Uri.parse(target), null, null, null))) {
          System.out.println(c == null ? "no cursor" : String.join(" | ", c.getColumnNames()));
          while (c != null && c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
              row.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
            }
            System.out.println(String.join(" | ", row));
          }
        }
        break;
      case "call":
        Bundle b = QueuedWorkScheduler.offMainThread(() -> app.getContentResolver().call(Uri.parse(target),
            rest.get(0), rest.size() > 1 ? rest.get(1) : null, intent.getExtras()));
        System.out.println("result: " + (b == null ? null : bundle(b)));
        break;
      default:
        throw new IllegalArgumentException("activity|broadcast|service|query|call, not " + what);
    }
    settle();
    // The work the component queued for JobIntentServices runs as the system would run it.
    QueuedWorkScheduler.runAll();
    settle();
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("started activity: " + i + " " + bundle(i.getExtras()));
    }
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("started service: " + i + " " + bundle(i.getExtras()));
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  /**
   * Reads --extra k=v (string), --ei/--el/--ez k=v (int/long/boolean), --data URI, --action A,
   * --bug-report crash|anr|battery=PACKAGE into the intent; returns the other arguments.
   */
  static List<String> parse(List<String> args, Intent intent) {
    List<String> rest = new ArrayList<>();
    for (int i = 0; i < args.size(); i++) {
      String opt = args.get(i);
      String val = i + 1 < args.size() ? args.get(i + 1) : "";
      if (!opt.startsWith("--")) {
        rest.add(opt);
        continue;
      }
      i++;
      String k = val.split("=", 2)[0];
      String v = val.contains("=") ? val.split("=", 2)[1] : "";
      switch (opt) {
        case "--action": intent.setAction(val); break;
        case "--data": intent.setData(Uri.parse(val)); break;
        case "--ei": intent.putExtra(k, Integer.parseInt(v)); break;
        case "--el": intent.putExtra(k, Long.parseLong(v)); break;
        case "--ez": intent.putExtra(k, Boolean.parseBoolean(v)); break;
        case "--bug-report": intent.putExtra(Intent.EXTRA_BUG_REPORT, bugReport(k, v)); break;
        case "--stub": installStub(val); break;
        case "--tos": acceptTos(); break;
        default: intent.putExtra(k, v);
      }
    }
    return rest;
  }

  /**
   * The device state a stub install starts from: the app's stub preinstalled on the system image
   * (version 1, family-signed) and the family's installer app.
   */
  static void installStub(String packageName) {
    for (String p : new String[] {packageName, SdkConstants.INSTALLER_PACKAGE}) {
      PackageInfo info = new PackageInfo();
      info.packageName = p;
      info.versionCode = 1;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = p;
      info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
      info.applicationInfo.metaData = new Bundle();
      info.applicationInfo.metaData.putBoolean("preloaded-stub", p.equals(packageName));
      info.signatures = new android.content.pm.Signature[] {
          com.facebook.oxygen.common.signatures.SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
      StandIns.register(info);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
  }

  /** The user accepted the terms of service, which lets the app leave restricted mode. */
  static void acceptTos() {
    ((com.facebook.oxygen.common.restrictedmode.RestrictedModeController) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, RuntimeEnvironment.getApplication()))
        .exitUnrestricted(com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode.USER_INTENT,
            "tos", "accepted");
  }

  /**
   * The report the system's crash, ANR or battery dialog sends with "Report", for an installed
   * package, on a device whose installer app owns its permission and is signed by the platform.
   */
  static ApplicationErrorReport bugReport(String type, String packageName) {
    android.content.pm.Signature platform = new android.content.pm.Signature("0a0b0c");
    for (String p : new String[] {"android", SdkConstants.INSTALLER_PACKAGE, packageName}) {
      PackageInfo info = new PackageInfo();
      info.packageName = p;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = p;
      info.signatures = new android.content.pm.Signature[] {platform};
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.INSTALLER_PERMISSION;
    permission.packageName = SdkConstants.INSTALLER_PACKAGE;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
    ApplicationErrorReport report = new ApplicationErrorReport();
    report.packageName = packageName;
    report.processName = packageName;
    report.time = System.currentTimeMillis();
    if (type.equals("anr")) {
      report.type = ApplicationErrorReport.TYPE_ANR;
      report.anrInfo = new ApplicationErrorReport.AnrInfo();
      report.anrInfo.cause = "Input dispatching timed out";
    } else if (type.equals("battery")) {
      report.type = ApplicationErrorReport.TYPE_BATTERY;
      report.batteryInfo = new ApplicationErrorReport.BatteryInfo();
      report.batteryInfo.usagePercent = 40;
    } else {
      report.type = ApplicationErrorReport.TYPE_CRASH;
      report.crashInfo = new ApplicationErrorReport.CrashInfo(new IllegalStateException("crashed"));
    }
    return report;
  }

  static String name(String cls) {
    return cls.startsWith(".") ? BASE + cls : cls;
  }

  static <T> Class<? extends T> load(String cls, Class<T> type) throws ClassNotFoundException {
    return Class.forName(name(cls)).asSubclass(type);
  }

  static String bundle(Bundle b) {
    if (b == null) {
      return "{}";
    }
    List<String> out = new ArrayList<>();
    for (String k : b.keySet()) {
      out.add(k + "=" + b.get(k));
    }
    return "{" + String.join(", ", out) + "}";
  }

  /** Runs the main looper until the app's init gate opens (20 s at most); returns the gate. */
  public static InitGate awaitInit(Application app) throws InterruptedException {
    InitGate gate = InjectorRegistry.getInstance(BindingIds.BindingKeys.initGate, app);
    for (int i = 0; i < 1200 && !gate.isInitialized(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return gate;
  }

  /** Runs the main looper until it stays idle for half a second (10 s at most). */
  static void settle() throws InterruptedException {
    for (int quiet = 0, n = 0; quiet < 5 && n < 100; n++) {
      quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
  }

  static void print(String title, View root) {
    System.out.println(title + ":");
    texts(root);
  }

  static void texts(View v) {
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i));
      }
    } else if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) {
      System.out.println("  " + ((TextView) v).getText());
    }
  }
}
