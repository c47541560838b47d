/*
 * Diagnostics dump, labelled "private-api-compatibility", that prints the hidden-API policy
 * results for AppManager itself and for the installer package. Both results are read from
 * PackageStatusProvider. Each result is printed as indented is_allowed, reason and extra lines.
 */
package com.facebook.oxygen.appmanager.compat.privateapi;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

/**
 * Surfaces information about the private API compatibility of the
 * AppManager package, as well as of the installer package.
 */
public class AppManagerDiagnosticsSource implements Dumpable {

  private final Provider<PackageStatusProvider> statusProvider;

  private InjectionContext scope;

  /**
   * Creates a new instance on each call, entering the injector's scope for construction and
   * exiting it in finally.
   */
  public static final AppManagerDiagnosticsSource getInstance(final InjectionContext $injector,
      Object $assistedArg) {
    try {
      InjectorRegistry.enterScope($injector);
      return new AppManagerDiagnosticsSource($injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppManagerDiagnosticsSource(final InjectionContext $injector) {
    // Lazy provider; the status provider is resolved only when dump runs.
    this.statusProvider = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_STATUS_PROVIDER,
        this.scope);
    this.scope = new InjectionContext(0, $injector);
  }

  @Override
  public void dump(final IndentingPrintStream output) {
    // PackageStatusProvider caches this after the first call, so repeated dumps don't recompute
    // it.
    final HiddenApiChecker.PolicyResult self = statusProvider.get().getSelfStatus();
    output.println("AppManager:");
    printStatus(output, self);

    final HiddenApiChecker.PolicyResult installer = statusProvider.get().getInstallerStatus();
    // Null means the installer lookup failed, either now or on an earlier call; the provider does
    // not retry, so later dumps also print "not found".
    if (installer == null) {
      output.println("Installer: not found");
    } else {
      output.println("Installer:");
      printStatus(output, installer);
    }
  }

  private void printStatus(final IndentingPrintStream output,
      final HiddenApiChecker.PolicyResult status) {
    // The indent is raised by 2 for the status lines and lowered by the same amount after them, so
    // following output returns to the previous level.
    output.increaseIndent(2);
    // String.valueOf renders the boolean as "true" or "false".
    output.printf("is_allowed = %s\n", String.valueOf(status.allowed));
    output.printf("reason     = %s\n", status.reason);
    output.printf("extra      = %s\n", status.details);
    output.decreaseIndent(2);
  }

  @Override
  public String getLabel() {
    return "private-api-compatibility";
  }
}
