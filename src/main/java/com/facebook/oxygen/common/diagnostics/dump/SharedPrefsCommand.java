/*
 * Lists the app's shared-preference files and prints their contents. It reads the shared_prefs
 * directory under the application data directory and prints the paths sorted by
 * FilePathComparator. It then turns the .xml file names into preference names and loads each one
 * through Context.getSharedPreferences to print its entries sorted by key. The Context is fetched
 * from the injector in both dump and dumpPreferences.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedPrefsCommand implements Dumpable {

  public static final SharedPrefsCommand create(
      final InjectionContext injectionContext, final Object ignored) {
    return new SharedPrefsCommand(injectionContext);
  }

  public SharedPrefsCommand(final InjectionContext injectionContext) {
    this.injector = new InjectionContext(1, injectionContext);
  }

  @Override
  public void dump(final IndentingPrintStream output) {
    final Context context =
        (Context) ServiceLocator.getInstance(
            0,
            BindingIds.BindingKeys.CONTEXT_PROVIDER_ID,
            this.injector);
    final String dataDir = context.getApplicationInfo().dataDir;
    final File[] prefFiles = new File(dataDir, "shared_prefs").listFiles();
    // listFiles returns null if the directory is missing or can't be listed. An existing empty
    // directory gives an empty array instead, and the headers then print with no entries.
    if (prefFiles == null) {
      output.println("No preference files were found.");
      return;
    }

    final List<File> sortedPrefFiles = Lists.newArrayList(prefFiles);
    Collections.sort(sortedPrefFiles, new FilePathComparator(this));
    output.println("Preference files:");
    output.increaseIndent(2);
    for (File file : sortedPrefFiles) {
      output.println(file);
    }
    output.decreaseIndent(2);
    output.println();

    final List<String> prefNames = new ArrayList<>();
    for (File file : sortedPrefFiles) {
      final String fileName = file.getName();
      // Only names that end in ".xml" and have something before the suffix count: "settings.xml"
      // becomes "settings", while ".xml" or "settings.bak" is skipped.
      if (fileName.endsWith(".xml") && fileName.length() > 4) {
        prefNames.add(fileName.substring(0, fileName.length() - 4));
      }
    }

    // Stripping the suffix can change the order. By path "a.b.xml" sorts before "a.xml", but after
    // stripping, "a" sorts before "a.b".
    Collections.sort(prefNames);

    output.println("Preference names:");
    output.increaseIndent(2);
    for (String prefName : prefNames) {
      output.println(prefName);
    }
    output.decreaseIndent(2);
    output.println();
    output.println("Preferences:");
    output.increaseIndent(2);
    for (String prefName : prefNames) {
      dumpPreferences(output, prefName);
      output.println();
    }
    output.decreaseIndent(2);
  }

  private void dumpPreferences(
      final IndentingPrintStream output, final String prefName) {
    final Context context =
        (Context) ServiceLocator.getInstance(
            0,
            BindingIds.BindingKeys.CONTEXT_PROVIDER_ID,
            this.injector);
    final SharedPreferences sharedPrefs =
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

    // Sorts a copy of the key set. Each entry prints as key = "value" followed by the value's
    // simple class name, for example: count = "3" (Integer).
    final List<String> sortedKeys = Lists.newArrayList(sharedPrefs.getAll().keySet());
    Collections.sort(sortedKeys);
    output.println(prefName);
    output.increaseIndent(4);
    for (String key : sortedKeys) {
      Object value = sharedPrefs.getAll().get(key);
      output.print(key + " = \"" + value + "\"");
      output.print(" (" + value.getClass().getSimpleName() + ")");
      output.println();
    }
    output.decreaseIndent(4);
  }

  @Override
  public String getLabel() {
    return "shared-prefs";
  }

  private InjectionContext injector;
}
