/*
 * Intent service that handles "create_shortcut" requests carrying a "package_name" extra, in two
 * stages. On the first request for a package, the package is added to ShortcutStore if
 * PackageFilter accepts its PackageInfo. A later request for a stored package creates the shortcut
 * and drops the entry, but only when the create-shortcuts preference is true. A package that
 * PackageManager cannot find is logged and reported, and the service does not fail. Dependencies
 * are pulled from the service locator in onCreate.
 */
package com.facebook.oxygen.appmanager.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.helper.AppManagerHelper;
import com.facebook.oxygen.appmanager.common.packages.PackageFilter;
import com.facebook.oxygen.appmanager.common.prefs.SharedPreferencesProvider;
import com.facebook.oxygen.appmanager.common.system.PackageManagerProvider;

import javax.inject.Inject;

/**
 * Service responsible for creating shortcuts (if enabled).
 */
public class ShortcutCreationService extends BaseIntentService {
  private static final Class<?> logTag = ShortcutCreationService.class;

  @Inject
  AppManagerHelper sessionManager;
  @Inject
  ShortcutStore shortcutStore;
  @Inject
  ShortcutCreator shortcutCreator;
  @Inject
  PackageFilter packageFilter;
  @Inject
  PackageManager packageManager;
  @Inject
  ErrorReporter errorReporter;
  @Inject
  SharedPreferences preferences;

  public ShortcutCreationService() {
    super(ShortcutCreationService.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The service passes itself as the Context for the locator lookup. Every injected field is
    // null until this runs.
    injectMembers(ShortcutCreationService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // initialize is called on every intent before the action is checked, even for intents that are
    // then ignored.
    sessionManager.initialize();
    final String action = intent.getAction();
    final String packageName = intent.getStringExtra("package_name");

    // Both conditions must hold. Another action, or a missing package_name extra, is ignored
    // without any report.
    if ("create_shortcut".equals(action) && packageName != null) {
      createShortcut(packageName);
    }
  }

  private void createShortcut(String packageName) {
    // The package is already in the shortcut store: create the shortcut if the preference is set.
    if (shortcutStore.contains(packageName)) {
      // The preference defaults to false when unset. Example: a first request for package P stores
      // P. A second request with the preference unset leaves P stored and creates nothing. Once
      // the preference is true, the next request creates the shortcut and removes P.
      boolean shouldCreate = preferences
          .getBoolean("/oxygen/app_manager/shortcut/create_shortcuts_play", false);
      if (shortcutStore.contains(packageName) && shouldCreate) {
        shortcutCreator.create(packageName);
        // Removing the entry after creation means a further request for the same package takes the
        // filter branch again and may store it anew.
        shortcutStore.remove(packageName);
      }
    } else {
      // Otherwise add the package to the shortcut store if the filter accepts it.
      try {
        // GET_META_DATA asks PackageManager to include the application's meta-data, so
        // PackageFilter.accepts can read it. NameNotFoundException is thrown for packages that are
        // not installed.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        if (packageFilter.accepts(packageInfo)) {
          shortcutStore.add(packageName);
        }
      } catch (PackageManager.NameNotFoundException e) {
        // The package could not be found; report it.
        DebugLogger.warn(
            logTag,
            e,
            "Could not find package info for requested package %s",
            packageName);
        // The report carries the requested package name and the exception. The intent then ends
        // with nothing stored.
        errorReporter.report(
            "SHORTCUT_MISSING_PACKAGE",
            packageName,
            e);
      }
    }
  }

  void setDependencies(
      AppManagerHelper sessionManager,
      ShortcutStore shortcutStore,
      ShortcutCreator shortcutCreator,
      PackageFilter packageFilter,
      PackageManager packageManager,
      ErrorReporter errorReporter,
      SharedPreferences preferences) {
    this.sessionManager = sessionManager;
    this.shortcutStore = shortcutStore;
    this.shortcutCreator = shortcutCreator;
    this.packageFilter = packageFilter;
    this.packageManager = packageManager;
    this.errorReporter = errorReporter;
    this.preferences = preferences;
  }

  private static <T extends Context> void injectMembers(Class<T> type, T instance) {
    injectObject(type, instance, instance);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    ShortcutCreationService instance_ = (ShortcutCreationService) instance;
    // The arguments must stay in the same order as the parameters of setDependencies. Each one is
    // looked up separately from the same injector.
    instance_.setDependencies((AppManagerHelper) AppManagerHelper.get(injector), (ShortcutStore) ShortcutStore.get(injector), (ShortcutCreator) ShortcutCreator.get(injector), (PackageFilter) PackageFilter.get(injector), (PackageManager) PackageManagerProvider.get(injector), (ErrorReporter) ErrorReporterFactory.get(injector), (SharedPreferences) SharedPreferencesProvider.get(injector));
  }
}
