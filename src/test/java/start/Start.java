package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import com.facebook.oxygen.appmanager.update.core.HostApkCertificates;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.time.Duration;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.app.Application;
import android.app.ApplicationErrorReport;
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
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's launcher behind ./start (see README "Start"): Robolectric boots the app from the
 * manifest, this runs the one component named in -Dstart.args and prints what a user or caller
 * would see. The app's log lines stream to stdout (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
// The app's clock (its Clock binding) reads the device's: Robolectric's clock, which wait moves.
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = "com.facebook.analytics2.logger.DefaultClock", shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostStatVfs.HostStatFs.class, Start.Device.class, Start.Creator.class, Start.Sender.class, Start.Named.class,
    com.facebook.oxygen.appmanager.download.HostDownloadManager.class})
public class Start {
  static final String BASE = "com.facebook.oxygen.appmanager";

  static final Signature FAMILY = SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next();
  static String caller;
  static ShadowBinder.CallingIdentity callerIdentity;
  /** The extra that carries a PendingIntent made by the caller (--sender-token). */
  static String senderToken;
  static Activity shown;
  /** The shown activity's controller, as the system drives it (the last one that did not finish at once). */
  static ActivityController<? extends Activity> screen;
  /** The app's manifest receivers by class name. */
  static final Map<String, BroadcastReceiver> receivers = new java.util.HashMap<>();
  /** When the job scheduler came to hold each pending job, by the device's clock. */
  static final Map<JobInfo, Long> held = new java.util.IdentityHashMap<>();

  @Test
  public void start() throws Exception {
    run(System.getProperty("start.args", "").split("\n"));
  }

  /** Boots the app on the device and runs the steps, separated by --then. */
  static void run(String... argv) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shown = null;
    screen = null;
    receivers.clear();
    held.clear();
    // The app's manifest receivers, matched as the system matches them: by their manifest filters,
    // data too (Robolectric registers their actions alone).
    for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
      for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
        if (w.broadcastReceiver.getClass().getName().equals(r.name)) {
          app.unregisterReceiver(w.broadcastReceiver);
          register(app, r, w.broadcastReceiver);
          receivers.put(r.name, w.broadcastReceiver);
        }
      }
    }
    if (java.util.Arrays.asList(argv).contains("--tritium")) {
      TritiumDevice.install();
    }
    // The device has finished setup and holds the family's redirect app (the dev hub's target).
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    // A phone's features, and its mobile data until --wifi.
    for (String feature : new String[] {PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_WIFI,
        PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_CAMERA}) {
      shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
      FeatureInfo info = new FeatureInfo();
      info.name = feature;
      shadowOf(app.getPackageManager()).addSystemAvailableFeature(info);
    }
    network(false);
    // A touch screen, in touch mode as a finger leaves it: a list keeps no selected row to scroll back to.
    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    install(app.getPackageName() + ".redirect");
    System.out.println(awaitInit(app).isInitialized() ? "init: done" : "init: not done in 60 s");
    settle();
    List<String> args = new ArrayList<>();
    for (String a : argv) {
      if (!a.isEmpty()) {
        args.add(a);
      }
    }
    // Several steps on one device, separated by --then.
    for (int from = 0, to; from < args.size(); from = to + 1) {
      to = args.subList(from, args.size()).indexOf("--then");
      to = to < 0 ? args.size() : from + to;
      step(app, args.subList(from, to));
    }
    // The run ends once the app's background work has finished, as a device keeps the process.
    awaitWork(() -> false);
  }

  static void step(Application app, List<String> args) throws Exception {
    String what = args.get(0);
    // An activity step may name no class: the intent of its options (a link) is resolved.
    String target = args.size() > 1 && !args.get(1).startsWith("--") ? args.get(1) : "";
    Intent intent = new Intent();
    caller = null;
    callerIdentity = null;
    senderToken = null;
    List<String> rest = parse(args.subList(Math.min(target.isEmpty() ? 1 : 2, args.size()), args.size()), intent);
    if (senderToken != null) {
      // A token only the caller can make: a PendingIntent of its own, as a family app sends.
      android.app.PendingIntent token = android.app.PendingIntent.getBroadcast(app.createPackageContext(caller, 0), 0,
          new Intent(), android.app.PendingIntent.FLAG_IMMUTABLE);
      shadowOf(token).setCreatorPackage(caller);
      intent.putExtra(senderToken, token);
    }
    if (caller != null && !what.equals("activity") && !what.equals("service")) {
      // The caller's binder calls (a provider's call, query or update, a broadcast) carry its uid,
      // which is named for its package.
      int uid = uid(caller);
      shadowOf(app.getPackageManager()).setPackagesForUid(uid, caller);
      shadowOf(app.getPackageManager()).setNameForUid(uid, caller);
      callerIdentity = ShadowBinder.CallingIdentity.newBuilder().setUid(uid).setPid(uid)
          .setUserHandle(android.os.Process.myUserHandle()).build();
    }
    switch (what) {
      case "activity":
        if (target.isEmpty()) {
          // As a browser opens a link: the enabled activity whose filters take the intent.
          ResolveInfo r = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
          if (r == null) {
            System.out.println("refused: no activity takes " + intent);
            break;
          }
          intent.setClassName(app, r.activityInfo.name);
        }
        open(intent.getComponent() != null ? intent : intent.setClassName(app, name(target)), caller);
        break;
      case "click":
        click(target);
        // The clock moves on as a device's would (dialog buttons dismiss through postDelayed).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        break;
      case "wait":
        // Days too (4d, 1d12h): P4DT0S, P1DT12H.
        String time = target.toUpperCase().replaceFirst("^(\\d+D)?", "$1T");
        waitFor(app, Duration.parse("P" + time + (time.endsWith("T") ? "0S" : "")));
        break;
      case "bind":
        // A caller binds the service (if it holds the service's permission) and makes one call on
        // its binder: a method name and the extras, answered with a bundle.
        String permission = app.getPackageManager().getServiceInfo(new ComponentName(app, name(target)), 0).permission;
        if (caller != null && permission != null
            && app.getPackageManager().checkPermission(permission, caller) != PackageManager.PERMISSION_GRANTED) {
          System.out.println("refused: " + caller + " does not hold " + permission);
          break;
        }
        android.os.IBinder binder = Robolectric.buildService(load(target, Service.class),
            intent.setClassName(app, name(target))).create().get().onBind(intent);
        System.out.println("answer: " + binderCall(() -> {
          android.os.Parcel data = android.os.Parcel.obtain();
          android.os.Parcel reply = android.os.Parcel.obtain();
          data.writeString(rest.get(0));
          data.writeBundle(intent.getExtras() == null ? new Bundle() : intent.getExtras());
          binder.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
          try {
            reply.readException();
            return bundle(reply.readBundle(Start.class.getClassLoader()));
          } catch (RuntimeException e) {
            return "failed: " + e;
          }
        }));
        break;
      case "type":
        type(target, rest.get(0));
        break;
      case "broadcast":
        // A broadcast sent as the caller carries the permissions the caller owns or holds.
        List<String> carried = new ArrayList<>();
        try {
          PackageInfo sender = app.getPackageManager().getPackageInfo(caller == null ? "" : caller,
              PackageManager.GET_PERMISSIONS);
          for (int i = 0; sender.requestedPermissions != null && i < sender.requestedPermissions.length; i++) {
            if ((sender.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
              carried.add(sender.requestedPermissions[i]);
            }
          }
          for (int i = 0; sender.permissions != null && i < sender.permissions.length; i++) {
            carried.add(sender.permissions[i].name);
          }
        } catch (PackageManager.NameNotFoundException e) {
          // The app itself, or a caller that is not installed, carries none.
        }
        shadowOf(app).grantPermissions(carried.toArray(new String[0]));
        // The system refuses each of the app's receivers whose permission the caller lacks.
        List<ResolveInfo> refused = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent.setAction(target), 0)) {
          if (caller != null && r.activityInfo.permission != null && !carried.contains(r.activityInfo.permission)
              && receivers.containsKey(r.activityInfo.name)) {
            System.out.println("refused: " + r.activityInfo.name + " requires " + r.activityInfo.permission);
            app.unregisterReceiver(receivers.get(r.activityInfo.name));
            refused.add(r);
          }
        }
        app.sendBroadcast(intent);
        settle();
        for (ResolveInfo r : refused) {
          register(app, r.activityInfo, receivers.get(r.activityInfo.name));
        }
        shadowOf(app).denyPermissions(carried.toArray(new String[0]));
        break;
      case "service":
        service(app, intent.setClassName(app, name(target)), load(target, Service.class));
        break;
      case "query":
        try (Cursor c = binderCall(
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
        Bundle b = binderCall(() -> app.getContentResolver().call(Uri.parse(target),
            rest.get(0), rest.size() > 1 ? rest.get(1) : null, intent.getExtras()));
        System.out.println("result: " + (b == null ? null : bundle(b)));
        break;
      case "update":
        ContentValues values = new ContentValues();
        for (String k : intent.getExtras() == null ? new java.util.HashSet<String>() : intent.getExtras().keySet()) {
          values.putObject(k, intent.getExtras().get(k));
        }
        System.out.println("updated: " + binderCall(
            () -> app.getContentResolver().update(Uri.parse(target), values, null, null)));
        break;
      case "openfile":
        try (java.io.InputStream in = binderCall(
            () -> app.getContentResolver().openInputStream(Uri.parse(target)))) {
          System.out.println(in == null ? "no file" : "read: " + in.readAllBytes().length + " bytes");
        }
        break;
      default:
        throw new IllegalArgumentException(
            "activity|click|type|broadcast|service|bind|query|call|update|openfile|wait, not " + what);
    }
    settle();
    // The work the component queued for JobIntentServices runs as the system would run it.
    QueuedWorkScheduler.runAll();
    settle();
    // The step's background work ends before the next step, as a user's next tap comes later.
    awaitWork(() -> false);
    held(app);
    ShadowBinder.reset();
    // The services a component starts run, as the system would run them.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("started service: " + i + " " + bundle(i.getExtras()));
      if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
        service(app, i, load(i.getComponent().getClassName(), Service.class));
        settle();
        QueuedWorkScheduler.runAll();
        settle();
      }
    }
    // The screen as the user sees it once the work it started has run, and the activities started.
    if (what.equals("activity") || what.equals("click") || what.equals("type")) {
      settle();
    }
    // The app's own activities that were started open, as the device opens them, over the screen.
    boolean opened = false;
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("started activity: " + i + " " + bundle(i.getExtras()));
      ResolveInfo r = i.getComponent() != null ? null : app.getPackageManager().resolveActivity(i, 0);
      ComponentName c = r != null ? new ComponentName(r.activityInfo.packageName, r.activityInfo.name) : i.getComponent();
      if (c != null && c.getPackageName().equals(app.getPackageName()) && open(new Intent(i).setComponent(c), null)) {
        // One that finishes at once leaves the screen under it shown.
        shown = shown.isFinishing() && screen != null ? screen.get() : shown;
        settle();
        opened = true;
      }
    }
    for (android.widget.Toast t : shadowOf(app).getShownToasts()) {
      System.out.println("toast: " + ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(t), "text"));
    }
    org.robolectric.shadows.ShadowToast.reset();
    if (opened || what.equals("activity") || what.equals("click") || what.equals("type")) {
      show();
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  static void service(Application app, Intent intent, Class<? extends Service> type) throws Exception {
    Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    // A JobService is started as the job scheduler would; a bound service is bound.
    if (service instanceof JobService) {
      // Its pending job's id and extras, with the --extras.
      JobInfo pending = null;
      for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
        pending = pending == null && j.getService().getClassName().equals(type.getName()) ? j : pending;
      }
      job((JobService) service, pending, intent.getExtras());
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
  }

  /** Starts the job on its service as the job scheduler would; returns whether it asks to be rescheduled. */
  static boolean job(JobService job, JobInfo pending, Bundle more) throws Exception {
    PersistableBundle extras = pending == null ? new PersistableBundle() : new PersistableBundle(pending.getExtras());
    for (String k : more == null ? new java.util.HashSet<String>() : more.keySet()) {
      extras.putString(k, String.valueOf(more.get(k)));
    }
    JobParameters params = new JobParameters(null, null, pending == null ? 0 : pending.getId(), extras,
        null, null, 0, false, false, false, null, null, null);
    System.out.println("job started: " + job.onStartJob(params));
    awaitWork(() -> shadowOf(job).getIsJobFinished());
    System.out.println("job finished: " + shadowOf(job).getIsJobFinished()
        + ", reschedule: " + shadowOf(job).getIsRescheduleNeeded());
    return shadowOf(job).getIsRescheduleNeeded();
  }

  /**
   * The device's clock moves on, the clock the app reads with it (the main looper's delayed work
   * runs on the way); each alarm that comes due fires in turn, then each job whose delay (or
   * period) has passed runs if the device has the network it needs, as the system runs them.
   */
  static void waitFor(Application app, Duration time) throws Exception {
    held(app);
    shadowOf(Looper.getMainLooper()).idleFor(time);
    android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (int n = 0; n < 100; n++) {
      ShadowAlarmManager.ScheduledAlarm due = null;
      for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
        boolean rtc = a.type == android.app.AlarmManager.RTC || a.type == android.app.AlarmManager.RTC_WAKEUP;
        due = due == null && a.triggerAtTime <= (rtc ? ShadowSystem.currentTimeMillis()
            : android.os.SystemClock.elapsedRealtime()) ? a : due;
      }
      if (due == null) {
        break;
      }
      System.out.println("alarm: " + (due.operation == null ? due.getTag() : shadowOf(due.operation).getSavedIntent()));
      shadowOf(am).fireAlarm(due);
      settle();
    }
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    for (JobInfo j : new ArrayList<>(scheduler.getAllPendingJobs())) {
      long since = ShadowSystem.currentTimeMillis() - held.getOrDefault(j, ShadowSystem.currentTimeMillis());
      // (A JobIntentService's work runs as it is queued.)
      if (JobService.class.isAssignableFrom(load(j.getService().getClassName(), Service.class))
          && since >= (j.isPeriodic() ? j.getIntervalMillis() : j.getMinLatencyMillis())
          && (j.getNetworkType() != JobInfo.NETWORK_TYPE_UNMETERED || !cm.isActiveNetworkMetered())) {
        System.out.println("job: " + j.getId() + " " + j.getService().getClassName());
        boolean again = job((JobService) Robolectric.buildService(load(j.getService().getClassName(), Service.class))
            .create().get(), j, null);
        settle();
        // A one-off job that is done leaves the scheduler, unless it was scheduled anew.
        if (!j.isPeriodic() && !again && scheduler.getPendingJob(j.getId()) == j) {
          scheduler.cancel(j.getId());
        }
        held.put(j, ShadowSystem.currentTimeMillis());
      }
    }
  }

  /** Notes when the job scheduler came to hold each pending job, by the device's clock. */
  static void held(Application app) {
    for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
      held.putIfAbsent(j, ShadowSystem.currentTimeMillis());
    }
  }

  /**
   * Registers the app's manifest receiver with each of its manifest filters; one with none, with a
   * filter that takes no action, so that an intent that names it still reaches it, once.
   */
  static void register(Application app, ActivityInfo r, BroadcastReceiver receiver) {
    List<IntentFilter> filters = shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, r.name));
    for (IntentFilter filter : filters.isEmpty() ? List.of(new IntentFilter()) : filters) {
      app.registerReceiver(receiver, filter, null, null, r.exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    }
  }

  /**
   * Opens the activity (an alias, its target) as the device does, as the shown screen; the screen
   * it covers pauses and stops. One that finishes in onCreate is not driven on. One that the
   * manifest lacks, or that it or the app has disabled, is refused; returns whether it opened.
   */
  static boolean open(Intent intent, String callingPackage) throws ClassNotFoundException {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    String cls = intent.getComponent().getClassName();
    try {
      ActivityInfo info = pm.getActivityInfo(intent.getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS);
      int state = pm.getComponentEnabledSetting(intent.getComponent());
      if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && !info.enabled) {
        System.out.println("refused: " + cls + " is disabled");
        return false;
      }
      cls = info.targetActivity != null ? info.targetActivity : cls;
    } catch (PackageManager.NameNotFoundException e) {
      System.out.println("refused: " + cls + " is not in the manifest");
      return false;
    }
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(load(cls, Activity.class), intent);
    shadowOf(controller.get()).setCallingPackage(callingPackage);
    shown = controller.create().get().isFinishing() ? controller.get()
        : controller.start().postCreate(null).resume().visible().get();
    if (screen != null && !shown.isFinishing() && !screen.get().isFinishing()) {
      screen.pause().stop();
    }
    screen = shown.isFinishing() ? screen : controller;
    return true;
  }

  /** Prints the shown activity's screen and the dialogs and menus it shows. */
  static void show() {
    if (shown != null) {
      print("screen " + shown.getClass().getName() + (shown.isFinishing() ? " (finished)" : ""),
          shown.getWindow().getDecorView());
    }
    List<View> windows = roots();
    java.util.Collections.reverse(windows);
    for (View root : windows) {
      int type = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type;
      if (root != shown.getWindow().getDecorView()) {
        print(type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
            && type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW ? "menu" : "dialog", root);
      }
    }
  }

  /** Taps the shown view with the text, in the top window first, through its clickable parent. */
  static void click(String text) {
    for (View root : roots()) {
      for (View v = find(root, text); v != null; v = (View) v.getParent()) {
        // A finger's tap goes to the innermost clickable view: a row with its own listener takes it.
        if (v.isClickable()) {
          v.performClick();
          return;
        } else if (v.getParent() instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) v.getParent();
          int position = list.getPositionForView(v);
          list.performItemClick(v, position, list.getItemIdAtPosition(position));
          return;
        } else if (!(v.getParent() instanceof View)) {
          break;
        }
      }
    }
    for (View root : roots()) {
      if (pick(root, text)) {
        return;
      }
    }
    throw new IllegalArgumentException("no shown view to click with the text " + text);
  }

  /** The shown windows that the shown activity owns, the top one first: its menus, dialogs, then its own. */
  static List<View> roots() {
    List<View> roots = new ArrayList<>();
    for (android.view.ViewRootImpl r : shown == null ? new ArrayList<android.view.ViewRootImpl>()
        : android.view.WindowManagerGlobal.getInstance().getRootViews(shown.getActivityToken())) {
      if (r.getView() != null && r.getView().getVisibility() == View.VISIBLE) {
        roots.add(0, r.getView());
      }
    }
    return roots;
  }

  /** Types the text into the shown field with that hint, content description or id name. */
  static void type(String field, String text) {
    for (View root : roots()) {
      View v = find(root, field);
      if (v instanceof android.widget.EditText) {
        v.requestFocus();
        ((android.widget.EditText) v).setText(text);
        ((android.widget.EditText) v).setSelection(text.length());
        return;
      }
    }
    throw new IllegalArgumentException("no shown field to type into named " + field);
  }

  /**
   * Whether the shown view is named by the text: a text view's text, a field's hint or id name,
   * a view's content description, or an icon's (image without one) drawable name.
   */
  static boolean named(View v, String text) {
    Resources res = v.getResources();
    int image = v instanceof android.widget.ImageView ? ReflectionHelpers.getField(v, "mResource") : 0;
    return v.isShown() && (v instanceof TextView && text.equals(((TextView) v).getText().toString())
        || text.equals(String.valueOf(v.getContentDescription()))
        || v instanceof android.widget.EditText && (text.equals(String.valueOf(((TextView) v).getHint()))
            || v.getId() > 0 && text.equals(res.getResourceEntryName(v.getId())))
        || v.getContentDescription() == null && image != 0 && text.equals(res.getResourceEntryName(image)));
  }

  /** Picks the item with the text in a shown spinner, as a user opens it and taps the item. */
  static boolean pick(View v, String text) {
    for (int p = 0; v instanceof Spinner && v.isShown() && p < ((Spinner) v).getCount(); p++) {
      if (text.equals(String.valueOf(((Spinner) v).getItemAtPosition(p)))) {
        ((Spinner) v).setSelection(p);
        return true;
      }
    }
    for (int i = 0; v instanceof ViewGroup && !(v instanceof AdapterView) && i < ((ViewGroup) v).getChildCount(); i++) {
      if (pick(((ViewGroup) v).getChildAt(i), text)) {
        return true;
      }
    }
    return false;
  }

  static View find(View v, String text) {
    for (int i = 0; v instanceof ViewGroup && !(v instanceof AbsListView) && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = find(((ViewGroup) v).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    // A list's enabled rows, those off screen scrolled to, as a user would.
    for (int p = 0; v instanceof AbsListView && p < ((AbsListView) v).getCount(); p++) {
      View found = ((AbsListView) v).getAdapter().isEnabled(p) ? find(row((AbsListView) v, p), text) : null;
      if (found != null) {
        return found;
      }
    }
    return v != null && named(v, text) ? v : null;
  }

  /**
   * Reads --extra k=v (string), --ei/--el/--ez k=v (int/long/boolean), --esa k=a,b (string array),
   * --esal k=a,b (string list),
   * --data URI, --action A, --bug-report crash|anr|battery=PACKAGE into the intent, and the device
   * state options; returns the other arguments.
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
        case "--category": intent.addCategory(val); break;
        case "--data": intent.setData(Uri.parse(val)); break;
        case "--ei": intent.putExtra(k, Integer.parseInt(v)); break;
        case "--el": intent.putExtra(k, Long.parseLong(v)); break;
        case "--ez": intent.putExtra(k, Boolean.parseBoolean(v)); break;
        case "--bug-report": intent.putExtra(Intent.EXTRA_BUG_REPORT, bugReport(k, v)); break;
        case "--stub": installStub(val); break;
        case "--tos": acceptTos(); break;
        case "--esa": intent.putExtra(k, v.split(",")); break;
        case "--esal": intent.putStringArrayListExtra(k, new ArrayList<>(v.isEmpty() ? List.of() : List.of(v.split(",")))); break;
        case "--caller": caller = val; break;
        case "--wifi": i--; network(true); break;
        case "--tritium": i--; break;
        case "--samsung": i--; samsung(); break;
        case "--device-owner": i--; deviceOwner(); break;
        case "--employee": employee(val); EmployeeLogin.employee(val); break;
        case "--user": EmployeeLogin.user(val); break;
        case "--update-owner": updateOwner(k, v); break;
        case "--sender-token": senderToken = val; break;
        case "--admin-extra":
          android.os.PersistableBundle admin = intent.getParcelableExtra(
              android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
          admin = admin == null ? new android.os.PersistableBundle() : admin;
          admin.putString(k, v);
          intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, admin);
          break;
        default: intent.putExtra(k, v);
      }
    }
    return rest;
  }

  /**
   * The device state a stub install starts from: the app's stub preinstalled on the system image
   * (version 1, signed as the app manager is, with a label and a launcher activity) and the
   * family's installer app (with its API version). Family apps hold the app manager's API permission.
   */
  static void installStub(String packageName) {
    for (String p : TritiumDevice.on() ? new String[] {packageName} : new String[] {packageName, SdkConstants.INSTALLER_PACKAGE}) {
      PackageInfo info = systemApp(p);
      info.applicationInfo.metaData = new Bundle();
      info.applicationInfo.metaData.putBoolean("preloaded-stub", p.equals(packageName));
      info.applicationInfo.nonLocalizedLabel = p.substring(p.lastIndexOf('.') + 1);
      info.signatures = new android.content.pm.Signature[] {FAMILY};
      info.requestedPermissions = new String[] {SdkConstants.APP_MANAGER_PERMISSION};
      info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
      StandIns.register(info);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
      ComponentName launcher = new ComponentName(p, p + ".LauncherActivity");
      IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
      main.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
    }
  }

  /** A uid of the device's for another app's package. */
  static int uid(String packageName) {
    return 10000 + Math.floorMod(packageName.hashCode(), 9000);
  }

  /**
   * A Samsung device: its SmartManager app declares the permission to read its data, signature and
   * privileged.
   */
  static void samsung() {
    org.robolectric.shadows.ShadowBuild.setManufacturer("samsung");
    PermissionInfo permission = new PermissionInfo();
    permission.name = "com.samsung.permission.READ_SM_DATA";
    permission.packageName = "com.samsung.android.lool";
    permission.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PRIVILEGED;
    install(permission.packageName, null, permission);
  }

  /** The family's device-owner app, which declares the provisioning permission. */
  static void deviceOwner() {
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.PROVISIONING_PERMISSION;
    permission.packageName = SdkConstants.DEVICE_OWNER_PACKAGE;
    permission.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE;
    install(permission.packageName, FAMILY, permission);
  }

  /**
   * An employee's phone: the family app (a --stub) has its employee marker receiver enabled, as its
   * dogfooding login leaves it.
   */
  static void employee(String packageName) {
    ComponentName marker = new ComponentName(packageName,
        "com.facebook.oxygen.preloads.integration.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(marker);
    RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(marker,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  /**
   * The package's updates are owned by another installer (e.g. the Play Store,
   * com.android.vending), a system app that installed it, as Android 14's update ownership records.
   */
  static void updateOwner(String packageName, String owner) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    if (!pm.getInstalledPackages(0).stream().anyMatch(i -> i.packageName.equals(owner))) {
      shadowOf(pm).installPackage(systemApp(owner));
    }
    shadowOf(pm).setInstallSourceInfo(packageName, owner, null, null, owner, owner,
        android.content.pm.PackageInstaller.PACKAGE_SOURCE_STORE);
  }

  /** A system app signed with the signature given (or its own), declaring the permission. */
  static void install(String p, Signature signature, PermissionInfo permission) {
    PackageInfo info = systemApp(p);
    info.signatures = new Signature[] {signature != null ? signature : new Signature(String.format("%08x", p.hashCode()))};
    info.permissions = new PermissionInfo[] {permission};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
  }

  /** A package on the system image, version 1 (named 1.0). */
  static PackageInfo systemApp(String p) {
    PackageInfo info = new PackageInfo();
    info.packageName = p;
    info.versionCode = 1;
    info.versionName = "1.0";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = p;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    return info;
  }

  /** A package of the family, signed as the app manager is. */
  static void install(String p) {
    PackageInfo info = new PackageInfo();
    info.packageName = p;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = p;
    info.signatures = new android.content.pm.Signature[] {FAMILY};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /**
   * Another app's binder call: it reaches the app on a binder thread, not the main one, with the
   * caller's uid on that thread alone (the app's own calls from other threads stay its own).
   */
  static <T> T binderCall(java.util.concurrent.Callable<T> call) throws Exception {
    try {
      return QueuedWorkScheduler.offMainThread(() -> {
        ShadowBinder.setCallingIdentityForCurrentThread(callerIdentity);
        return call.call();
      });
    } catch (SecurityException | java.io.FileNotFoundException e) {
      // The caller gets the provider's refusal, as across a binder.
      System.out.println("refused: " + e);
      return null;
    } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException | NullPointerException e) {
      // The exceptions a binder carries back to the caller.
      System.out.println("failed: " + e);
      return null;
    }
  }

  /**
   * The active network: unmetered Wi-Fi as a phone's home Wi-Fi, or else metered mobile data; both
   * reach the internet.
   */
  static void network(boolean wifi) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
    shadowOf(cm).setActiveNetworkInfo(info);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
        NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING}) {
      shadowOf(caps).addCapability(c);
    }
    if (wifi) {
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
    shadowOf(caps).setLinkDownstreamBandwidthKbps(wifi ? 50000 : 10000);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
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

  /**
   * Runs the main looper and the queued work until done or until no thread runs the app's code
   * outside a pool's or a looper's wait for more work (60 s at most).
   */
  public static void awaitWork(java.util.function.BooleanSupplier done) throws Exception {
    for (long end = System.nanoTime() + Duration.ofSeconds(60).toNanos(); System.nanoTime() < end && !done.getAsBoolean(); ) {
      settle();
      QueuedWorkScheduler.runAll();
      boolean working = false;
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        for (StackTraceElement f : e.getKey() == Thread.currentThread() ? new StackTraceElement[0] : e.getValue()) {
          if (f.getMethodName().equals("getTask") || f.getMethodName().contains("nativePollOnce")) {
            break;
          }
          working |= f.getClassName().startsWith("com.facebook.");
        }
      }
      if (!working) {
        break;
      }
    }
  }

  /** Runs the main looper until it stays idle for half a second (10 s at most). */
  static void settle() throws InterruptedException {
    for (int quiet = 0, n = 0; quiet < 5 && n < 100; n++) {
      quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
  }

  /**
   * The device's package manager: the app is installed signed as a release is, each package with
   * its signing info, and an APK's certificates are read as in the tests.
   */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class Device extends HostApkCertificates {
    @Override
    public void installPackage(PackageInfo info) {
      if (info.packageName.equals(SdkConstants.APP_MANAGER_PACKAGE) && info.signatures == null) {
        info.signatures = new Signature[] {FAMILY};
      }
      // The signing info that GET_SIGNING_CERTIFICATES reads, from the package's signers.
      // Another app's package runs under a uid of its own.
      if (info.applicationInfo != null && info.applicationInfo.uid == 0 && !info.packageName.equals(SdkConstants.APP_MANAGER_PACKAGE)) {
        info.applicationInfo.uid = uid(info.packageName);
      }
      if (info.signatures != null) {
        info.signingInfo = new android.content.pm.SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
      }
      super.installPackage(info);
    }
  }

  /** A PendingIntent reports its creator's uid, as the system does. */
  @Implements(android.app.PendingIntent.class)
  public static class Creator extends ShadowPendingIntent {
    @Implementation
    @Override
    protected int getCreatorUid() {
      try {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageUid(getCreatorPackage(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        return super.getCreatorUid();
      }
    }
  }

  /** An intent that names a receiver reaches that receiver alone, as on a device, whatever the others' filters. */
  @Implements(BroadcastReceiver.class)
  public static class Named extends org.robolectric.shadows.ShadowBroadcastReceiver {
    @org.robolectric.annotation.RealObject BroadcastReceiver real;

    @Override
    protected void onReceive(Context context, Intent intent) {
      if (intent.getComponent() == null || intent.getComponent().getClassName().equals(real.getClass().getName())) {
        super.onReceive(context, intent);
      }
    }
  }

  /** An IntentSender reports its PendingIntent's creator, as the system does. */
  @Implements(android.content.IntentSender.class)
  public static class Sender {
    @org.robolectric.annotation.RealObject android.content.IntentSender real;

    @Implementation
    protected String getCreatorPackage() {
      return ((org.robolectric.fakes.RoboIntentSender) real).getPendingIntent().getCreatorPackage();
    }
  }

  static void print(String title, View root) {
    System.out.println(title + ":");
    texts(root);
  }

  /** Scrolls the list by half screens, as a user would, until the row at the position shows; returns it. */
  static View row(AbsListView list, int p) {
    // Laid out first and after each scroll, as the next frame would, so the rows are the current ones.
    for (int n = 0; n == 0 || n < list.getCount() && (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()); n++) {
      if (n > 0) {
        list.scrollListBy(p < list.getFirstVisiblePosition() ? -list.getHeight() / 2 : list.getHeight() / 2);
      }
      list.requestLayout();
      list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
      list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }
    return list.getChildAt(p - list.getFirstVisiblePosition());
  }

  static void texts(View v) {
    if (v instanceof AbsListView) {
      // Every row of a list, scrolled to in turn; then the list is scrolled back.
      AbsListView list = (AbsListView) v;
      int first = list.getFirstVisiblePosition();
      for (int p = 0; p < list.getCount(); p++) {
        texts(row(list, p));
      }
      row(list, first);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i));
      }
    } else if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) {
      System.out.println("  " + ((TextView) v).getText());
    } else if (v instanceof android.widget.EditText && v.isShown() && ((TextView) v).getHint() != null) {
      System.out.println("  [field " + ((TextView) v).getHint() + "]");
    } else if (v instanceof android.widget.ImageView && v.isShown() && v.isClickable()) {
      int image = ReflectionHelpers.getField(v, "mResource");
      System.out.println("  [icon " + (v.getContentDescription() != null ? v.getContentDescription()
          : image != 0 ? v.getResources().getResourceEntryName(image) : "") + "]");
    }
  }
}
