/*
 * Prints a text report of the package behind the injected Context. It reads the package name from
 * the Context, gets its PackageInfo from PackageManager, and writes header fields followed by a
 * fixed series of sections to an IndentingPrintStream. The activity, receiver, service, provider
 * and declared-permission sections are sorted by name, and the requested permissions are sorted
 * through a TreeMap. Each section helper pairs every increaseIndent with a decreaseIndent of the
 * same size, so the indent is back at its starting level after each section. A null or empty array
 * skips its section, and a package that can't be found ends the dump after one failure line.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PackageInfoCommand implements Dumpable {

  /**
   * Static factory that passes the given injection context to the constructor.
   */
  public static final PackageInfoCommand create(
      final InjectionContext injectionContext, final Object ignored) {
    return new PackageInfoCommand(injectionContext);
  }

  public PackageInfoCommand(final InjectionContext injectionContext) {
    // Child injection context for this command; every Context and PackageManager lookup in this
    // class resolves through it.
    this.injector = new InjectionContext(2, injectionContext);
  }

  @Override
  public void dump(final IndentingPrintStream output) {
    // The report describes whatever package the injected Context names, not a package chosen by
    // the caller.
    final String packageName =
        ((Context) ServiceLocator.getInstance(
                0,
                BindingIds.BindingKeys.CONTEXT_PROVIDER_ID,
                this.injector))
            .getPackageName();
    final PackageInfo packageInfo;
    try {
      // Requests components, permissions, gids and related package details.
      packageInfo =
          ((PackageManager) ServiceLocator.getInstance(
                  1,
                  BindingIds.BindingKeys.PACKAGE_MANAGER,
                  this.injector))
              .getPackageInfo(packageName, 169807);
    } catch (PackageManager.NameNotFoundException e) {
      // When the lookup fails, this line is the only output and none of the sections below run.
      output.println("Failure: \"" + packageName + "\" not found");
      return;
    }

    output.println("package name: " + packageInfo.packageName);
    output.println("version code: " + packageInfo.versionCode);
    output.println("version name: " + packageInfo.versionName);

    // The order shapes the output: header, split, shared-user and install-time lines first, then
    // one blank line, then the uppercase sections, with the application dump last.
    dumpSplits(output, packageInfo);
    dumpSharedUser(output, packageInfo);
    dumpInstallTimes(output, packageInfo);
    output.println();
    dumpActivities(output, packageInfo);
    dumpReceivers(output, packageInfo);
    dumpServices(output, packageInfo);
    dumpProviders(output, packageInfo);
    dumpGids(output, packageInfo);
    dumpPermissions(output, packageInfo);
    dumpUsedPermissions(output, packageInfo);
    dumpApplication(output, packageInfo);
  }

  private void dumpSplits(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    // baseRevisionCode and splitRevisionCodes are only read on API 23 (M) and later, so older
    // devices show split names without revision codes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      output.println("base revision code: " + packageInfo.baseRevisionCode);
    }

    // A null or empty split array prints no list, but on M+ the base revision line above has
    // already been written.
    if (packageInfo.splitNames == null || packageInfo.splitNames.length <= 0) {
      return;
    }

    output.println("splits: ");

    // Each split gets its own line, such as "  config.en (revision code = 3)". The two leading
    // spaces are written literally instead of through increaseIndent.
    for (int i = 0; i < packageInfo.splitNames.length; ++i) {
      output.print("  ");
      output.print(packageInfo.splitNames[i]);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        output.print(" (revision code = " + packageInfo.splitRevisionCodes[i] + ")");
      }
      output.println();
    }
  }

  private void dumpSharedUser(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    output.println("shared user id: " + packageInfo.sharedUserId);

    // A label of 0 means no resource id, so the string is looked up through the Context only when
    // the label is nonzero.
    if (packageInfo.sharedUserLabel != 0) {
      final Context context =
          (Context) ServiceLocator.getInstance(
              0,
              BindingIds.BindingKeys.CONTEXT_PROVIDER_ID,
              this.injector);
      output.println(
          "shared user label: " + context.getString(packageInfo.sharedUserLabel));
    }
  }

  private void dumpInstallTimes(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    // The pattern is formatted in the default time zone. Each formatted line is followed by the
    // raw millisecond value, so the two can be checked against each other.
    final DateFormat fmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    output.println(
        "first install time: " + fmt.format(new Date(packageInfo.firstInstallTime)));
    output.println(
        "first install time (raw): " + packageInfo.firstInstallTime);

    output.println(
        "last update time: " + fmt.format(new Date(packageInfo.lastUpdateTime)));
    output.println(
        "last update time (raw): " + packageInfo.lastUpdateTime);
  }

  private void dumpActivities(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.activities == null || packageInfo.activities.length == 0) {
      return;
    }

    // Sorts a copy, which leaves the PackageInfo array in its original order. The header count
    // uses the array length, which equals the size of the copy.
    final List<ActivityInfo> sortedActivities = Lists.newArrayList(packageInfo.activities);
    Collections.sort(sortedActivities, new PackageItemNameComparator());
    output.println("ACTIVITIES (" + packageInfo.activities.length + "): ");
    output.increaseIndent(2);
    int index = 1;
    // index starts at 1 and increases after each use, so entries read #1, #2, … in sorted-name
    // order.
    for (ActivityInfo info : sortedActivities) {
      dumpActivity(output, info, index++);
      output.println();
    }
    output.decreaseIndent(2);
  }

  /**
   * Prints the numbered name line at the caller's indent and the four attributes two columns
   * deeper, then restores the indent so the caller's blank line comes out at section level.
   */
  private void dumpActivity(
      final IndentingPrintStream output,
      final ActivityInfo info,
      final int index) {
    output.println("#" + index + " activity: " + info.name);
    output.increaseIndent(2);
    output.println("process:    " + info.processName);
    output.println("permission: " + info.permission);
    output.println("enabled:    " + info.enabled);
    output.println("exported:   " + info.exported);
    output.decreaseIndent(2);
  }

  /**
   * Receivers are also ActivityInfo objects, so this follows the same copy, sort, number and
   * indent steps as dumpActivities, with its own header.
   */
  private void dumpReceivers(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.receivers == null || packageInfo.receivers.length == 0) {
      return;
    }

    final List<ActivityInfo> sortedReceivers =
        Lists.newArrayList(packageInfo.receivers);
    Collections.sort(sortedReceivers, new PackageItemNameComparator());
    output.println("RECEIVERS (" + packageInfo.receivers.length + "): ");
    output.increaseIndent(2);
    int index = 1;
    for (ActivityInfo info : sortedReceivers) {
      dumpReceiver(output, info, index++);
      output.println();
    }
    output.decreaseIndent(2);
  }

  private void dumpReceiver(
      final IndentingPrintStream output,
      final ActivityInfo info,
      final int index) {
    output.println("#" + index + " receiver: " + info.name);
    output.increaseIndent(2);
    output.println("process:    " + info.processName);
    output.println("permission: " + info.permission);
    output.println("enabled:    " + info.enabled);
    output.println("exported:   " + info.exported);
    output.decreaseIndent(2);
  }

  /**
   * Same structure as dumpActivities, applied to ServiceInfo entries.
   */
  private void dumpServices(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.services == null || packageInfo.services.length == 0) {
      return;
    }

    final List<ServiceInfo> sortedServices = Lists.newArrayList(packageInfo.services);
    Collections.sort(sortedServices, new PackageItemNameComparator());
    output.println("SERVICES (" + packageInfo.services.length + "): ");
    output.increaseIndent(2);
    int index = 1;
    for (ServiceInfo info : sortedServices) {
      dumpService(output, info, index++);
      output.println();
    }
    output.decreaseIndent(2);
  }

  private void dumpService(
      final IndentingPrintStream output,
      final ServiceInfo info,
      final int index) {
    output.println("#" + index + " service: " + info.name);
    output.increaseIndent(2);
    output.println("process:    " + info.processName);
    output.println("permission: " + info.permission);
    output.println("enabled:    " + info.enabled);
    output.println("exported:   " + info.exported);
    output.decreaseIndent(2);
  }

  /**
   * Same structure as dumpActivities, applied to ProviderInfo entries.
   */
  private void dumpProviders(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.providers == null
        || packageInfo.providers.length == 0) {
      return;
    }

    final List<ProviderInfo> sortedProviders =
        Lists.newArrayList(packageInfo.providers);
    Collections.sort(sortedProviders, new PackageItemNameComparator());
    output.println("PROVIDERS (" + packageInfo.providers.length + "): ");
    output.increaseIndent(2);
    int index = 1;
    for (ProviderInfo info : sortedProviders) {
      dumpProvider(output, info, index++);
      output.println();
    }
    output.decreaseIndent(2);
  }

  /**
   * Providers print their authority and separate read and write permissions where the other
   * component kinds print a single permission field.
   */
  private void dumpProvider(
      final IndentingPrintStream output,
      final ProviderInfo info,
      final int index) {
    output.println("#" + index + " provider: " + info.name);
    output.increaseIndent(2);
    output.println("process:    " + info.processName);
    output.println("authority:  " + info.authority);
    output.println("read  permission: " + info.readPermission);
    output.println("write permission: " + info.writePermission);
    output.println("enabled:    " + info.enabled);
    output.println("exported:   " + info.exported);
    output.decreaseIndent(2);
  }

  /**
   * All gids go on one line after two literal spaces, each followed by ", ". For example, gids 10
   * and 20 print as "10, 20, ".
   */
  private void dumpGids(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.gids == null || packageInfo.gids.length == 0) {
      return;
    }

    output.println("GIDS (" + packageInfo.gids.length + "): ");
    output.print("  ");
    for (int gid : packageInfo.gids) {
      output.print(gid + ", ");
    }
    output.println();
  }

  /**
   * The header comes before the sort. Each declared permission gets a name line, with its group
   * and protection level two columns deeper, and there is no numbering or blank line between
   * entries.
   */
  private void dumpPermissions(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    if (packageInfo.permissions == null || packageInfo.permissions.length == 0) {
      return;
    }

    output.println(
        "DECLARED PERMISSIONS (" + packageInfo.permissions.length + "): ");

    final List<PermissionInfo> sortedPermissions =
        Lists.newArrayList(packageInfo.permissions);
    Collections.sort(sortedPermissions, new PackageItemNameComparator());
    output.increaseIndent(2);
    for (PermissionInfo info : sortedPermissions) {
      output.println("name:  " + info.name);
      output.increaseIndent(2);
      output.println("group: " + info.group);
      output.println("protection: " + protectionLevelToString(info.protectionLevel));
      output.decreaseIndent(2);
    }
    output.decreaseIndent(2);
  }

  private void dumpUsedPermissions(
      final IndentingPrintStream output,
      final PackageInfo packageInfo) {
    if (packageInfo.requestedPermissions == null
        || packageInfo.requestedPermissions.length == 0) {
      return;
    }

    output.println(
        "USED PERMISSIONS (" + packageInfo.requestedPermissions.length + "): ");

    // TreeMap keys come out in alphabetical order. If a name appears twice, the later entry's
    // granted flag replaces the earlier one. The flags array is read at the same index as the
    // names array.
    final Map<String, Boolean> usedPermissions = new TreeMap<>();
    for (int i = 0; i < packageInfo.requestedPermissions.length; ++i) {
      usedPermissions.put(
          packageInfo.requestedPermissions[i],
          (packageInfo.requestedPermissionsFlags[i]
              & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
    }

    int index = 1;
    output.increaseIndent(2);
    for (Map.Entry<String, Boolean> entry : usedPermissions.entrySet()) {
      // Produces lines like "#1 android.permission.INTERNET: granted", numbered in key order.
      output.print("#" + (index++) + " " + entry.getKey() + ": ");
      if (entry.getValue()) {
        output.print("granted");
      } else {
        output.print("not granted");
      }
      output.println();
    }
    output.decreaseIndent(2);
  }

  // Uses the hidden framework helper; falls back to the raw number.
  private static String protectionLevelToString(final int protectionLevel) {
    // The method is invoked with a null receiver, which works for a static method. Any Throwable
    // from the lookup or the call lands in the catch, so a level of 2 would print as "2".
    try {
      Method m = PermissionInfo.class.getDeclaredMethod(
          "protectionToString", int.class);
      return (String) m.invoke(null, protectionLevel);
    } catch (Throwable t) {
      return Integer.toString(protectionLevel);
    }
  }

  private void dumpApplication(
      final IndentingPrintStream output, final PackageInfo packageInfo) {
    // ApplicationInfo.dump writes only through a Printer, so ForwardingPrinter routes its lines
    // into the stream where the raised indent applies. The empty prefix leaves all indentation to
    // the stream.
    output.println("APPLICATION: ");
    final ForwardingPrinter forwardingPrinter =
        new ForwardingPrinter(this, output);
    output.increaseIndent(2);
    packageInfo.applicationInfo.dump(
        forwardingPrinter, "");
    output.decreaseIndent(2);
  }

  @Override
  public String getLabel() {
    // The identifying label this command reports through the Dumpable interface.
    return "my-package-info";
  }

  /**
   * Orders package items by their name using String.compareTo, which is case-sensitive, so
   * uppercase names sort before lowercase ones.
   */
  private static class PackageItemNameComparator
      implements Comparator<PackageItemInfo> {
    @Override
    public int compare(final PackageItemInfo a, final PackageItemInfo b) {
      return compareByName(a, b);
    }

    public int compareByName(final PackageItemInfo a, final PackageItemInfo b) {
      return a.name.compareTo(b.name);
    }
  }

  /**
   * Set once in the constructor and passed to every ServiceLocator lookup in this class.
   */
  private InjectionContext injector;
}
