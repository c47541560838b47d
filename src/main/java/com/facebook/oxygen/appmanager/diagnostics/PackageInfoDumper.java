/*
 * Prints one installed package's identity, version and enabled state, then those of its components
 * whose enabled setting is not COMPONENT_ENABLED_STATE_DEFAULT. dumpPackage reads the package from
 * PackageManager with all four component kinds, and getComponents merges them into one list. The
 * list is sorted by class name with ComponentNameComparator, and a numbered line is printed for
 * each component with a changed setting. FirstPartyPackagesDiagnostic calls dumpPackage once per
 * matching package.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dumps the contents of {@link PackageInfo}.
 */
public class PackageInfoDumper {
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageManager> packageManager;
  private InjectionContext scopedContext;

  public static final PackageInfoDumper createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new PackageInfoDumper(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PackageInfoDumper(InjectionContext injectionContext) {
    packageManager = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_MANAGER,
            scopedContext);
    packageEnumerator = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_ENUMERATOR,
            scopedContext);
    scopedContext = new InjectionContext(0, injectionContext);
  }

  public void dumpPackage(IndentingPrintStream ps, String packageName) {
    PackageInfo packageInfo;
    try {
      // GET_DISABLED_COMPONENTS makes components disabled in the manifest appear too, so their
      // runtime setting can be checked like any other.
      packageInfo = packageManager.get().getPackageInfo(packageName,
              PackageManager.GET_ACTIVITIES |
              PackageManager.GET_RECEIVERS |
              PackageManager.GET_SERVICES |
              PackageManager.GET_PROVIDERS |
              PackageManager.GET_DISABLED_COMPONENTS);
    } catch (PackageManager.NameNotFoundException e) {
      // A package that cannot be found prints nothing at all, not even its name.
      return;
    }

    ps.println("package: " + packageName);
    // The signature and installer come from PackageEnumerator, not from packageInfo.
    ps.println("signature: " + packageEnumerator.get().getSignatureHash(packageName));
    ps.println("installer: " + packageEnumerator.get().getInstallerPackageName2(packageName));
    ps.println("version code: " + packageInfo.versionCode);
    ps.println("version name: " + packageInfo.versionName);
    ps.println("preloaded: " + packageEnumerator.get().isPreinstalled(packageInfo));
    ps.println("enabled: " + packageInfo.applicationInfo.enabled);

    List<ComponentInfo> components = getComponents(packageInfo);
    // Sorting makes the output order independent of the order in which getComponents appends the
    // component kinds.
    Collections.sort(components, new ComponentNameComparator(this));

    ps.println("components (non-default state only): ");
    ps.increaseIndent(2);
    // Counts printed components only, so numbering starts at #1 and skips components in the
    // default state.
    int componentIndex = 0;

    for (final ComponentInfo component : components) {
      ComponentName componentName = new ComponentName(component.packageName, component.name);
      int enabledSetting = packageManager.get()
          .getComponentEnabledSetting(componentName);

      // Each component costs one getComponentEnabledSetting call on the package manager.
      if (enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
        componentIndex++;

        final String settingNameString;

        switch (enabledSetting) {
          case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            settingNameString = "default";
            break;
          case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            settingNameString = "enabled";
            break;
          case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            settingNameString = "disabled";
            break;
          case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            settingNameString = "disabled_user";
            break;
          case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            settingNameString = "disabled_until_used";
            break;
          default:
            settingNameString = "unknown";
            break;
        }

        // For example, a component set to COMPONENT_ENABLED_STATE_DISABLED (value 2) prints "#1
        // com.example.Foo: disabled (2)". A value outside the listed constants prints "unknown"
        // with its raw number.
        String componentDump = "#" + componentIndex + " " +
                componentName.getClassName() + ": " +
                settingNameString +
                " (" + enabledSetting + ")";

        ps.println(componentDump);
      }
    }

    // When no component has a changed setting, including a package with no components, "<empty>"
    // is printed so the heading is never left bare.
    if (componentIndex == 0) {
      ps.println("<empty>");
    }

    // Undoes the indent added above the list, so the caller's next lines keep their level.
    ps.decreaseIndent(2);
  }

  /**
   * Builds a mutable list because dumpPackage sorts it in place. PackageInfo leaves an array null
   * when the package has none of that kind, so each of the four arrays is checked before copying.
   */
  List<ComponentInfo> getComponents(PackageInfo packageInfo) {
    List<ComponentInfo> components = new ArrayList<>();

    if (packageInfo.activities != null) {
      components.addAll(ImmutableList.copyOf(packageInfo.activities));
    }

    if (packageInfo.receivers != null) {
      components.addAll(ImmutableList.copyOf(packageInfo.receivers));
    }

    if (packageInfo.providers != null) {
      components.addAll(ImmutableList.copyOf(packageInfo.providers));
    }

    if (packageInfo.services != null) {
      components.addAll(ImmutableList.copyOf(packageInfo.services));
    }

    return components;
  }
}
