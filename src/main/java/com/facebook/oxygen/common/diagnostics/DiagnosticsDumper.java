/*
 * Writes a plain-text diagnostics report to a stream. The report starts with a header of device,
 * process and app facts, then extra header lines from an injected StreamPrinter, then one section
 * per injected Dumpable. Dependencies are looked up from InjectorRegistry when the object is
 * built, and the providers are resolved only when a dump runs. Sources are printed in the order
 * set by DiagnosticsSourceComparator, and a failure inside one source is printed into the report
 * rather than stopping the rest.
 */
package com.facebook.oxygen.common.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.diagnostics.api.StreamPrinter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class DiagnosticsDumper {
  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Set<Dumpable> diagnosticsSources;
  private final Provider<StreamPrinter> contributor;
  private InjectionContext scope;

  public static final DiagnosticsDumper getInstance(
      final InjectionContext injectionContext, final Object ignored) {
    try {
      // Enters the injection scope before building, so the registry lookups in the constructor run
      // inside it; the finally block exits the scope even if the constructor throws.
      InjectorRegistry.enterScope(injectionContext);
      return new DiagnosticsDumper(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DiagnosticsDumper(final InjectionContext injectionContext) {
    context =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.CONTEXT,
            scope);
    packageManager =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_MANAGER,
            scope);
    diagnosticsSources =
        (Set<Dumpable>)
            InjectorRegistry.getInstance(
                BindingIds.BindingKeys.DUMPABLE_SET_ID,
                scope);
    contributor =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.STREAM_PRINTER_ID,
            scope);
    scope = new InjectionContext(0, injectionContext);
  }

  /**
   * Given an output stream, dumps diagnostics of all registered sources to it.
   *
   * @param os OutputStream
   */
  public void dump(OutputStream os) {
    // Copies the injected set into a list because a Set has no order to sort; sorting by label,
    // then by class name, keeps the section order the same across dumps.
    ArrayList<Dumpable> sources = new ArrayList<Dumpable>(diagnosticsSources);
    Collections.sort(sources, new DiagnosticsSourceComparator(this));

    IndentingPrintStream out = new IndentingPrintStream(os);

    out.println("==========================================================");
    out.println("== DIAGNOSTICS: ==");
    // format2 pins Locale.US, so numbers such as the SDK level and PID print with ASCII digits
    // whatever the device locale.
    out.println(format2("== Time: %s", getCurrentTime()));
    out.println(format2("== Device: %s", Build.MODEL));
    out.println(format2("== Manufacturer: %s", Build.MANUFACTURER));
    out.println(format2("== Build fingerprint: %s", Build.FINGERPRINT));
    out.println(format2("== SDK: %d", Build.VERSION.SDK_INT));
    out.println(format2("== App version: %s", getAppVersion()));
    out.println(format2("== PID: %d", Process.myPid()));
    out.println(format2("== UID: %d", Process.myUid()));
    // UserHandle.getUserHandleForUid exists only from API 24, so older devices get no User line.
    if (Build.VERSION.SDK_INT >= 24) {
      out.println(format2("== User: %s", UserHandle.getUserHandleForUid(Process.myUid())));
    }
    // The printer writes its lines inside the header banner, before the closing rule.
    contributor.get().write(out);
    out.println("==========================================================");

    for (Dumpable source : sources) {
      out.println("==========================================================");
      out.println("== DIAGNOSTICS for \"" + source.getLabel() + "\":");
      out.println("==========================================================");
      // Each source runs in its own try block. A Throwable from one source, even an Error, is
      // printed as a stack trace indented by 2, and the loop goes on to the next source.
      try {
        out.setIndent(0);
        source.dump(out);
      } catch (Throwable e) {
        out.println();
        out.println("Error occurred when generating diagnostics: ");
        out.setIndent(2);
        e.printStackTrace(out);
        out.setIndent(0);
        out.println();
      } finally {
        // Resets indentation whatever happens, so a source that changed it cannot shift the next
        // section.
        out.setIndent(0);
      }
    }

    // Flushes but leaves the stream open; closing it is up to the caller.
    out.flush();
  }

  /**
   * Given a path to file - dumps diagnostics of all registered sources to the specific file.
   *
   * @param path Path to the file, where diagnostics need to be dumped
   * @throws IOException if diagnostics could not be dumped to the file
   */
  public void dumpToFile(String path) throws IOException {
    FileOutputStream fos = new FileOutputStream(path);
    dump(fos);
    fos.close();
  }

  private String getCurrentTime() {
    // Formats the current time in the default time zone with a 24-hour clock.
    return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(new Date());
  }

  private String getAppVersion() {
    String appVersion;
    try {
      PackageInfo pinfo =
          packageManager.get().getPackageInfo(context.get().getPackageName(), 0);
      // For versionName 1.2 and versionCode 34 this yields "1.2 [34]".
      appVersion = pinfo.versionName + " [" + pinfo.versionCode + "]";
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package reports "error" instead of failing the whole dump.
      appVersion = "error";
    }
    return appVersion;
  }

  private String format2(String pattern, Object... args) {
    return String.format(Locale.US, pattern, args);
  }
}
