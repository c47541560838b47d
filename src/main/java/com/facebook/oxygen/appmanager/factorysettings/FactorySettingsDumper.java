/*
 * Reports the factory-settings state to a diagnostics stream: the simulation mode, the config file
 * path and whether it exists, every merged setting with its value, type and source, and the
 * partner id matched against the predefined partners. All data comes from the injected
 * FactorySettingsStorage, whose getSettings caches the merged result, so a dump shows what was
 * loaded rather than a fresh read. Nested blocks are indented by two and then unindented by two,
 * so the indent level is the same at the end of dump as at the start.
 */
package com.facebook.oxygen.appmanager.factorysettings;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Map;

/** Responsible for debugging and diagnozing various {@link FactorySettings} related subsystems. */
public class FactorySettingsDumper implements Dumpable {
  private final Provider<FactorySettingsStorage> storageProvider;
  private InjectionContext injectionContext;

  /**
   * Enters the injector scope only around the constructor, and the finally block leaves it even if
   * construction throws.
   */
  public static final FactorySettingsDumper create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new FactorySettingsDumper(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public FactorySettingsDumper(InjectionContext context) {
    injectionContext = new InjectionContext(0, context);
    // Lazy lookup, so the storage is resolved on the first get() in dump and not when this object
    // is built.
    this.storageProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, injectionContext);
  }

  @Override
  public String getLabel() {
    return "factory-settings";
  }

  @Override
  public void dump(IndentingPrintStream printStream) {
    printStream.print("Simulation mode: ");
    printStream.print(storageProvider.get().getSimulationMode());
    printStream.println();

    printStream.print("Config file: ");
    File configFile = storageProvider.get().getConfigFile();
    printStream.print(storageProvider.get().getConfigFile());
    printStream.print(" ");
    if (configFile.exists()) {
      printStream.print("(exists)");
    } else {
      printStream.print("(missing)");
    }
    printStream.println();

    printStream.print("Config settings: ");
    // Returns the cached merged settings when present, so a dump does not reload the file.
    FactorySettings mergedSettings = storageProvider.get().getSettings();
    Map<String, SettingInfo> settings = mergedSettings.getSettings();
    // An empty map prints "empty" on the same line; otherwise the entries follow on their own
    // indented lines.
    if (settings.isEmpty()) {
      printStream.println("empty");
    } else {
      printStream.println();
    }
    printStream.increaseIndent(2);
    dumpSettings(settings, printStream);
    printStream.decreaseIndent(2);

    printStream.println("Partner id:");
    printStream.increaseIndent(2);
    dumpPartnerId(mergedSettings, printStream);
    printStream.decreaseIndent(2);
  }

  private void dumpSettings(Map<String, SettingInfo> settings, IndentingPrintStream printStream) {
    for (Map.Entry<String, SettingInfo> entry : settings.entrySet()) {
      printStream.println(entry.getKey());
      printStream.increaseIndent(2);
      SettingInfo value = entry.getValue();
      printStream.println("value: " + value.value);
      printStream.println("type: " + value.type);
      printStream.println("source: " + value.source);
      printStream.decreaseIndent(2);
    }
  }

  private void dumpPartnerId(FactorySettings factorySettings, IndentingPrintStream printStream) {
    Optional<String> partnerId = factorySettings.getPartnerId();
    if (!partnerId.isPresent()) {
      printStream.println("not present");
      return;
    }

    String resolvedPartnerId = partnerId.get();
    // A pending-configuration value is reported as such and never compared with the predefined
    // ids.
    if (PartnerId.isPendingConfiguration(resolvedPartnerId)) {
      printStream.println("pending configuration");
      return;
    }

    // Drops everything up to the first colon when something follows it, then lower-cases; for
    // example "string:ABC" becomes "abc", while "abc:" stays "abc:".
    resolvedPartnerId = PartnerId.normalize(resolvedPartnerId);

    // Linear scan over the enum; the first candidate whose normalized id equals the value is
    // printed and ends the method.
    for (PartnerId candidate : PartnerId.values()) {
      if (!candidate.getId().equals(resolvedPartnerId)) {
        continue;
      }

      printStream.println(candidate.name() + " (" + candidate.getType() + ")");
      return;
    }

    // Reached only when a present, non-pending value matches none of the enum entries.
    printStream.println("Partner id: did not match predefined partners.");
  }
}
