/*
 * Lists the installed packages judged first-party and prints each one's details through
 * PackageInfoDumper. dump walks every installed package from PackageManager and looks up its
 * signature hash through PackageEnumerator. It keeps a package when that hash is known and either
 * FirstPartyPackageChecker accepts the hash or the package name starts with one of
 * FirstPartyPackages.firstPartyPrefixes. Kept packages are numbered from #1 and dumped with two
 * extra spaces of indent.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

import java.util.Iterator;
import java.util.Locale;

/**
 * Prints out all first-party packages that are currently installed on the system.
 */
public class FirstPartyPackagesDiagnostic implements Dumpable {
  private final Provider<FirstPartyPackageChecker> firstPartyFilter;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageInfoDumper> packageDumper;
  private final Provider<PackageManager> packageManager;
  private InjectionContext scopedContext;

  /**
   * Construction runs between enterScope and exitScope, and the finally block exits the scope even
   * when the constructor throws.
   */
  public static final FirstPartyPackagesDiagnostic createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new FirstPartyPackagesDiagnostic(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public FirstPartyPackagesDiagnostic(InjectionContext injectionContext) {
    packageManager = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_MANAGER,
            scopedContext);
    firstPartyFilter = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.FIRST_PARTY_SIGNATURE_CHECKER_ID,
            scopedContext);
    packageEnumerator = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_ENUMERATOR,
            scopedContext);
    packageDumper = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_INFO_DUMPER_ID,
            scopedContext);
    scopedContext = new InjectionContext(0, injectionContext);
  }

  @Override
  public String getLabel() {
    return "first-party-packages";
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    // The suppression scope is held for the whole loop and closed by try-with-resources, even if a
    // package dump throws.
    try (GuardedPackageManager.SuppressionScope ignored =
            GuardedPackageManager.suppress()) {

      int index = 1;

      // Flags 0 requests only basic PackageInfo; PackageInfoDumper fetches the component lists
      // itself, by package name.
      for (PackageInfo info : packageManager.get().getInstalledPackages(0)) {
        String signatureHash = packageEnumerator.get().getSignatureHash(info.packageName);
        // A package with no signature hash is skipped before either first-party test; otherwise a
        // name-prefix match admits it even when its signature is not recognized.
        if (signatureHash != null &&
            (firstPartyFilter.get().isFirstPartySignature(signatureHash) ||
            isFirstParty(info.packageName))) {
          ps.println("#" + index);
          ps.increaseIndent(2);
          packageDumper.get().dumpPackage(ps, info.packageName);
          ps.decreaseIndent(2);
          // index grows only for printed packages, so the numbering has no gaps.
          index++;
        }
      }
    }
  }

  private boolean isFirstParty(String packageName) {
    // Both sides are lowercased with Locale.US, so the match ignores case and is unaffected by the
    // device locale; for example, "Com.Example.App" matches the prefix "com.example". The first
    // matching prefix returns true, and an empty prefix set returns false.
    packageName = packageName.toLowerCase(Locale.US);

    Iterator iterator = FirstPartyPackages.firstPartyPrefixes.iterator();
    while (iterator.hasNext()) {
      String prefix = ((String) iterator.next()).toLowerCase(Locale.US);
      if (packageName.startsWith(prefix)) {
        return true;
      }
    }

    return false;
  }
}
