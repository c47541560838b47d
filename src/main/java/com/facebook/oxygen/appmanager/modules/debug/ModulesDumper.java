/*
 * Adds a diagnostics section labelled "appmanager-modules" that reports whether the build is
 * modular and, if it is, which split modules are installed. The modular decision comes from
 * SignatureState.isVerified, and AppModuleUtil is fetched from its provider only in that case.
 */
package com.facebook.oxygen.appmanager.modules.debug;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.modules.common.AppModuleUtil;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.util.Arrays;

public class ModulesDumper implements Dumpable {
  /**
   * Storage for injector scope.
   */
  private InjectionContext injectorScope;
  private final Provider<AppModuleUtil> appModuleUtil ;

  public static final ModulesDumper create(InjectionContext context, Object collection) {
    try {
      InjectorRegistry.enterScope(context);
      return new ModulesDumper(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  @Override
  public void dump(IndentingPrintStream out) {
    if (SignatureState.isVerified()) {
      out.println("This build is modular.");
      // Arrays.toString prints "null" for a null array and "[]" for no splits, so this line is
      // always written.
      out.println("  installed modules: " +
          Arrays.toString(appModuleUtil.get().getSplitNames()));
    } else {
      out.println("This build is not modular.");
    }
  }

  @Override
  public String getLabel() {
    return "appmanager-modules";
  }

  public ModulesDumper(InjectionContext context) {
    super();
    this.appModuleUtil = InjectorRegistry.getProvider(BindingKeys.APP_MODULE_UTIL, injectorScope);

    injectorScope = new InjectionContext(0, context);
  }
}
