/*
 * Prints the resolved first-party settings for every (package, signature) pair known from either
 * stored settings or installed packages. Stored pairs come from SettingsStorage, and installed
 * pairs pair each package name from FirstPartyAppStore with its PackageEnumerator signature hash.
 * Both sets are merged into a sorted multimap. For each pair, its FirstPartySettings is loaded
 * through the ContentResolver by URI and printed as a numbered block, tagged with the source or
 * sources it came from.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.Map;

/**
 * Allow to dump first-party related info for debug purposes.
 */
public class FirstPartySettingsDumper implements Dumpable {

  private final Provider<ContentResolver> contentResolver;
  private final Provider<SettingsStorage> settingsStore;
  private final Provider<FirstPartyAppStore> installedPackages;
  private final Provider<PackageEnumerator> packageEnumerator;
  private InjectionContext injectionContext;

  public static final FirstPartySettingsDumper getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new FirstPartySettingsDumper(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public FirstPartySettingsDumper(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    settingsStore =  InjectorRegistry.getLazy(BindingIds.BindingKeys.SETTINGS_STORAGE, injectionContext);
    installedPackages = InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE, injectionContext);
    packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
  }

  @Override
  public void dump(IndentingPrintStream out) {
    // collect settings from db but removing potential duplicate entries for the same package
    // goal is to minimize number of retrieved entries per packages
    final Multimap<String, String> setupEntries = HashMultimap.create();
    // The setting name is used as the package name key, matching the packageName keys of installed
    // entries.
    for (Setting setting : settingsStore.get().getAllSettings()) {
      setupEntries.put(setting.getName(), setting.getPackageSignature());
    }

    // collect installed packages
    final List<PackageInfo> installedPackagesList = installedPackages.get().getInstalledPackages();
    final Multimap<String, String> installedEntries = HashMultimap.create();
    for (PackageInfo packageInfo : installedPackagesList) {
      // One signature hash is looked up per installed package.
      installedEntries.put(
          packageInfo.packageName,
          packageEnumerator.get().getSignatureHash(packageInfo.packageName));
    }

    // create a tree multi-map of both sources
    final Multimap<String, String> mergedEntries = TreeMultimap.create();

    // add entries ordered by package name
    mergedEntries.putAll(setupEntries);
    // TreeMultimap keeps each key/value pair once, sorted by key and then value. For example, db
    // {a:s1} and installed {a:s1, b:s2} merge to a:s1 then b:s2, which gives two blocks.
    mergedEntries.putAll(installedEntries);

    // dump entries
    int index = 1;
    // A package stored with two signatures yields two separate numbered blocks.
    for (Map.Entry<String, String> entry : mergedEntries.entries()) {
      final String packageName = entry.getKey();
      final String signature = entry.getValue();
      final Uri uri = FirstPartySettingsUris.forPackage(packageName, signature);
      // Each entry costs one content resolver query, so dump time grows with the number of merged
      // pairs.
      final FirstPartySettings firstPartySetting =
          FirstPartySettings.load(contentResolver.get(), uri);
      out.println(" " + index + ". ");

      // Must stay paired with decreaseIndent(2) below, or every later block is printed one level
      // deeper.
      out.increaseIndent(2);
      out.println("package: " + firstPartySetting.getPackageName());
      out.println("signature: " + firstPartySetting.getPackageSignature());
      out.println("is_mannaged_app: " + firstPartySetting.isManagedApp());
      out.println("auto_updates: " + firstPartySetting.isAutoUpdateEnabled());
      out.println("notif_update_available: " + firstPartySetting.isUpdateAvailableNotifEnabled());
      out.println("notif_update_installed: " + firstPartySetting.isUpdateInstalledNotifEnabled());
      out.println("rollout_token: " + firstPartySetting.getRolloutToken());
      out.println("tos_accepted: " + firstPartySetting.isTosAccepted());
      out.println("should_accept_tos: " + firstPartySetting.shouldAcceptTos());
      out.println("should_show_explicit_tos: " + firstPartySetting.shouldDisplayExplicitTos());
      out.println("has_mobile_data_consent: " + firstPartySetting.isUpdatesOverCellularAllowed());

      // list the sources of the entry (db, installed)
      out.print("source: ");
      // A pair found in both sources prints both tags, for example "[db] [installed]"; each pair
      // comes from at least one of the two maps.
      if (setupEntries.containsEntry(packageName, signature)) {
        out.print(" [db]");
      }
      if (installedEntries.containsEntry(packageName, signature)) {
        out.print(" [installed]");
      }
      out.println();

      out.decreaseIndent(2);
      out.println();

      // Numbering starts at 1 and follows the sorted order of the merged entries.
      index++;
    }
  }

  @Override
  public String getLabel() {
    return "first-party-settings";
  }
}
