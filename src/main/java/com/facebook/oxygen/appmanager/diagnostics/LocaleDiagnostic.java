/*
 * Prints three locale views under the label "locale": the language stored by LocaleSettings, the
 * locale LocaleUtils reports for the application context, and the JVM default locale. The Context
 * comes from an injected provider, and context.get() is called at each use inside dump.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.util.locale.LocaleUtils;

import java.util.Locale;

/**
 * Prints the user-selected, application-level and default device locales.
 */
public class LocaleDiagnostic implements Dumpable {
  private final Provider<Context> context;
  private InjectionContext scopedContext;

  public static final LocaleDiagnostic createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new LocaleDiagnostic(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  LocaleDiagnostic(InjectionContext injectionContext) {
    context = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.CONTEXT,
        scopedContext);
    scopedContext = new InjectionContext(0, injectionContext);
  }

  @Override
  public String getLabel() {
    return "locale";
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    ps.print("Locale Selector feature is ON");
    ps.println();

    ps.print("Current locale selected by user: ");

    // Null is passed as getLanguage's second argument, and whatever comes back is printed as
    // returned.
    ps.println(LocaleSettings.getLanguage(context.get(), null));
    ps.println("When Locale Selector feature is on, user-specified locale will be "
        + "used to render strings in the stub app.");
    ps.println();

    ps.print("Current application-level locale: ");
    // Reads from the application context rather than the injected context itself, so it reports
    // the application-level locale.
    ps.println(LocaleUtils.getLocale(context.get().getApplicationContext()));
    ps.println();
    ps.println();
    ps.print("Default device locale: ");
    // Locale.getDefault() is the process-wide default and can differ from both locales printed
    // above.
    ps.println(Locale.getDefault());
  }
}
