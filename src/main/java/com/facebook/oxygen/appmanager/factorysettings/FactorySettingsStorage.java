/*
 * Builds the factory settings by merging four sources and caches the result in one shared
 * instance. loadSettings reads a properties config file, taken from the system etc directory or,
 * in simulation mode, from the app's external files directory. It then reads the partner id system
 * properties, then an external source named by a system property, then a carrier attribution app's
 * metadata. Later sources overwrite the same key. A source that fails is logged and counts as
 * empty. getSettings and getSimulationMode cache their results under the instance lock, and
 * clearCache drops the settings so that the next getSettings reloads them.
 */
package com.facebook.oxygen.appmanager.factorysettings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Storage for factory settings */
public class FactorySettingsStorage {
  /**
   * Warning event logged when the custom source value has no scheme or a scheme that is not
   * supported.
   */
  private static final String SETTINGS_SOURCE_INVALID_SCHEME_EVENT =
      "FactorySettingsStorage_INVALID_SCHEME";
  /**
   * Column read from the first row of a content-provider source.
   */
  private static final String FACEBOOK_PARTNERID_FIELDNAME = "FACEBOOK_PARTNER_ID";
  /**
   * SharedPreferences key that holds the simulation flag.
   */
  private static final String SIMULATION_MODE_PATH = "/factorysettings/simulation";
  public static final File etcDirectory = new File(Environment.getRootDirectory(), "etc");

  // Carrier attribution app constants
  private static final String LOGIA_APP_PACKAGE_NAME = "com.LogiaGroup.LogiaDeck";
  private static final String LOGIA_METADATA_CARRIER = "CarrierAttribution";

  /**
   * Volatile so that the unlocked null check in createSingleton sees an instance that has been
   * fully published by another thread.
   */
  private static volatile FactorySettingsStorage instance;

  /**
   * A null value means the preference has not been read yet; after the first read the value stays
   * cached here.
   */
  private Boolean simulationMode;
  /**
   * Stays null until the first getSettings, and again after clearCache.
   */
  private FactorySettings cachedSettings;

  private final Provider<Context> contextProvider;
  private final Provider<ContentResolver> contentResolverProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<SystemPropertiesAccessor> systemPropertiesProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private InjectionContext injectionContext;

  public static final FactorySettingsStorage getInstance(InjectionContext injector) {
    return (FactorySettingsStorage)
        InjectorRegistry.getInstance(FactorySettingsModule.ResourceIds.STORAGE_ID, injector, null);
  }

  public static final FactorySettingsStorage createSingleton(
      InjectionContext injector, Object unused) {
    // Double-checked creation of the singleton under the scope guard
    if (instance == null) {
      synchronized (FactorySettingsStorage.class) {
        // If obtain returns null, no instance is built here and the current field value, which may
        // still be null, is returned.
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            InjectorRegistry.enterScope(scopedInjector);
            try {
              // Built inside the scoped injector so that its lazy providers resolve against that
              // scope.
              instance = new FactorySettingsStorage(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  public FactorySettingsStorage(InjectionContext context) {
    injectionContext = new InjectionContext(0, context);
    this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.contentResolverProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    this.sharedPreferencesProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    this.systemPropertiesProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SYSTEM_PROPERTIES, injectionContext);
    this.packageManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.errorReporterProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  /**
   * Set FactorySettings simulation mode. In simulation mode the config file is read from the app's
   * external files directory.
   */
  public synchronized void setSimulationMode(boolean mode) {
    // Writes the preference asynchronously through apply().
    sharedPreferencesProvider.get().edit().putBoolean(SIMULATION_MODE_PATH, mode).apply();
  }

  /** Returns whether FactorySettings is in simulation mode */
  public synchronized boolean getSimulationMode() {
    // Only the first call reads SharedPreferences; later calls return the cached Boolean.
    if (simulationMode == null) {
      simulationMode = sharedPreferencesProvider.get().getBoolean(SIMULATION_MODE_PATH, false);
    }

    return simulationMode;
  }

  public File getConfigFile() {
    // Both paths end in a file named appmanager.conf, so switching the mode changes only the
    // directory.
    return getSimulationMode()
        ? new File(contextProvider.get().getExternalFilesDir(null), "appmanager.conf")
        : new File(FactorySettingsStorage.etcDirectory, "appmanager.conf");
  }

  public synchronized FactorySettings getSettings() {
    if (cachedSettings == null) {
      // Loads at most once per cache lifetime, under this lock; call clearCache to force a reread.
      cachedSettings = loadSettings();
    }

    return cachedSettings;
  }

  FactorySettings loadSettings() {
    File file = getConfigFile();
    Map<String, SettingInfo> configSettings = new HashMap<>();
    // A missing file is not an error and adds no config entries.
    if (file.exists()) {
      try {
        configSettings = parseConfigFile(file);
      } catch (IOException exc) {
        // If the file exists but cannot be read, a permission error is logged; any other
        // IOException, such as a malformed escape in the file, is logged as an invalid file.
        if (!file.canRead()) {
          this.errorReporterProvider
              .get()
              .logError("FactorySettingsStorage_INVALID_SETTINGS_FILE_PERMISSIONS", file.getPath(), exc);
        } else {
          this.errorReporterProvider
              .get()
              .logError("FactorySettingsStorage_INVALID_SETTINGS_FILE", file.getPath(), exc);
        }
      }
    }

    Map<String, SettingInfo> propertySettings = new HashMap<>();
    try {
      propertySettings = getSystemPropertySettings();
    } catch (Throwable exc) {
      this.errorReporterProvider
          .get()
          .logError("FactorySettingsStorage_FAILED_GET_PROPERTY", file.getPath(), exc);
    }

    Map<String, SettingInfo> customPropertySettings = new HashMap<>();
    try {
      customPropertySettings = getCustomSourceSettings();
    } catch (Throwable exc) {
      this.errorReporterProvider.get().logError("FactorySettingsStorage_FAILED_GET_CUSTOM_SOURCE", exc);
    }

    Map<String, SettingInfo> partnerIdSettings = new HashMap<>();
    try {
      partnerIdSettings = getCarrierSettings();
    } catch (Throwable exc) {
      this.errorReporterProvider.get().logError("FactorySettingsStorage_FAILED_GET_URI", exc);
    }

    // Combine all the settings; later sources override earlier ones
    Map<String, SettingInfo> mergedSettings = new HashMap<>();
    mergedSettings.putAll(configSettings);
    mergedSettings.putAll(propertySettings);
    mergedSettings.putAll(customPropertySettings);
    mergedSettings.putAll(partnerIdSettings);

    return new FactorySettings(mergedSettings);
  }

  Map<String, SettingInfo> parseConfigFile(File configFile) throws IOException {
    // Canonicalizing resolves symlinks and relative parts, so the recorded source is the real
    // absolute path.
    configFile = configFile.getCanonicalFile();
    Properties properties = new Properties();

    FileInputStream stream = null;
    try {
      stream = new FileInputStream(configFile);
      // Parses the standard Java properties format, key=value lines; the finally block closes the
      // stream even when load throws.
      properties.load(stream);
    } finally {
      Closeables.closeQuietly(stream);
    }

    Map<String, SettingInfo> map = new HashMap<>();
    for (String key : properties.stringPropertyNames()) {
      String value = properties.getProperty(key);
      // Every value is sanitized before storage, so a value such as " abc\r\n" becomes "abc".
      String sanitizedValue = sanitize(value);
      SettingInfo info =
          new SettingInfo(
              SettingInfo.SettingType.ConfigFile, configFile.getAbsolutePath(), sanitizedValue);
      map.put(key, info);
    }

    return map;
  }

  Map<String, SettingInfo> getSystemPropertySettings()
      throws ClassNotFoundException,
          IllegalAccessException,
          NoSuchMethodException,
          InvocationTargetException {
    HashMap<String, SettingInfo> result = new HashMap<>();

    String propertyName = "ro.facebook.partnerid";
    // Tries three properties in a fixed order and keeps the first non-empty one; the name that
    // produced the value is recorded as the source.
    String value = systemPropertiesProvider.get().get(propertyName, null);
    if (TextUtils.isEmpty(value)) {
      propertyName = "ro.csc.facebook.partnerid";
      value = systemPropertiesProvider.get().get(propertyName, null);
    }

    if (TextUtils.isEmpty(value)) {
      propertyName = "persist.app.facebook.partnerid";
      value = systemPropertiesProvider.get().get(propertyName, null);
    }

    // If all three are empty or unset, the result map stays empty and the setting is omitted.
    if (!TextUtils.isEmpty(value)) {
      value = sanitize(value);
      SettingInfo info =
          new SettingInfo(SettingInfo.SettingType.SystemProperty, propertyName, value);
      result.put("partner_id", info);
    }

    return result;
  }

  /** Reads the partner id from the external source named by a system property, if one is set. */
  Map<String, SettingInfo> getCustomSourceSettings()
      throws IOException,
          ClassNotFoundException,
          IllegalAccessException,
          NoSuchMethodException,
          InvocationTargetException {
    Map<String, SettingInfo> map = new HashMap<>();

    // The property value names where the partner id comes from, not the id itself.
    String partnerIdSource =
        systemPropertiesProvider.get().get("ro.facebook.partnerid.source", null);
    if (TextUtils.isEmpty(partnerIdSource)) {
      return map;
    }

    partnerIdSource = sanitize(partnerIdSource);

    SettingInfo settingInfo = null;
    // The pending-configuration marker is stored directly as the partner id, without being parsed
    // as a URI.
    if (PartnerId.isPendingConfiguration(partnerIdSource)) {
      settingInfo =
          new SettingInfo(
              SettingInfo.SettingType.SystemProperty,
              "ro.facebook.partnerid.source",
              partnerIdSource);
    } else {
      Uri uri = Uri.parse(partnerIdSource);

      String scheme = uri.getScheme();
      if (TextUtils.isEmpty(scheme)) {
        this.errorReporterProvider
            .get()
            .logWarning(SETTINGS_SOURCE_INVALID_SCHEME_EVENT, "No scheme: \"" + uri + "\"");
        return map;
      }

      if (scheme.equals("property")) {
        settingInfo = readPropertyUri(uri);
      } else if (scheme.equals("file")) {
        settingInfo = readFileUri(uri);
      } else if (scheme.equals("content")) {
        settingInfo = readContentUri(uri);
      } else {
        // An unsupported scheme leaves settingInfo null, so no entry is added.
        this.errorReporterProvider
            .get()
            .logWarning(SETTINGS_SOURCE_INVALID_SCHEME_EVENT, "\"" + uri + "\"");
      }
    }

    if (settingInfo != null) {
      map.put("partner_id", settingInfo);
    }

    return map;
  }

  private SettingInfo readPropertyUri(Uri uri)
      throws ClassNotFoundException,
          IllegalAccessException,
          NoSuchMethodException,
          InvocationTargetException {
    // The authority names the property; an empty or unset value yields null and no setting.
    String propertyName = uri.getAuthority();
    String value = systemPropertiesProvider.get().get(propertyName, null);
    if (TextUtils.isEmpty(value)) {
      return null;
    }

    String sanitizedValue = sanitize(value);
    return new SettingInfo(SettingInfo.SettingType.SystemProperty, propertyName, sanitizedValue);
  }

  private SettingInfo readFileUri(Uri uri) throws IOException {
    String path = uri.getPath();
    File file = new File(path);
    // Returns null when the referenced file has no partner_id key; an IOException propagates and
    // loadSettings logs it as a custom-source failure.
    return parseConfigFile(file).get("partner_id");
  }

  private SettingInfo readContentUri(Uri uri) {
    Cursor cursor = contentResolverProvider.get().query(uri, null, null, null, null);
    if (cursor == null) {
      if (cursor != null) {
        cursor.close();
      }
      return null;
    }

    try {
      // Only the first row is read; an empty cursor yields no setting.
      if (!cursor.moveToFirst()) {
        return null;
      }

      String value = cursor.getString(cursor.getColumnIndex(FACEBOOK_PARTNERID_FIELDNAME));
      if (TextUtils.isEmpty(value)) {
        return null;
      }

      String sanitizedValue = sanitize(value);
      return new SettingInfo(
          SettingInfo.SettingType.ContentProvider, uri.toString(), sanitizedValue);
    } finally {
      // The cursor is closed on every path after a successful query.
      cursor.close();
    }
  }

  /**
   * Performs basic sanity processing on the settings value to clean up bugs like trailing newline
   * characters or line returns.
   */
  String sanitize(String value) {
    // Removes all line breaks, including ones inside the value, before trimming the outer
    // whitespace.
    return value.replace("\n", "").replace("\r", "").trim();
  }

  public synchronized void clearCache() {
    cachedSettings = null;
  }

  /**
   * Retrieve the partner ID from the carrier attribution app for carriers like Verizon with unique
   * carrier installations
   *
   * @return Partner information (if found) from the carrier attribution app
   */
  Map<String, SettingInfo> getCarrierSettings() {
    Map<String, SettingInfo> map = new HashMap<String, SettingInfo>();
    PackageInfo packageInfo;
    try {
      packageInfo =
          packageManagerProvider
              .get()
              .getPackageInfo(LOGIA_APP_PACKAGE_NAME, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException ex) {
      // If the attribution app is not installed, this source contributes nothing.
      return map;
    }

    if (packageInfo.applicationInfo == null) {
      return map;
    }
    if (packageInfo.applicationInfo.metaData == null) {
      return map;
    }
    String carrier =
        packageInfo.applicationInfo.metaData.getString(LOGIA_METADATA_CARRIER, null);
    // A metadata match, compared case-insensitively, yields a fixed predefined partner; any other
    // carrier value yields an empty map.
    if ("Verizon".equalsIgnoreCase(carrier)) {
      String source =
          StringUtils.format("%s/%s", LOGIA_APP_PACKAGE_NAME, LOGIA_METADATA_CARRIER);
      // Produces "NAME:id"; PartnerId.normalize later drops the part up to the colon, so the value
      // matches that enum entry's id.
      String resolvedPartnerId =
          StringUtils.format("%s:%s", PartnerId.VERIZON.name(), PartnerId.VERIZON.getId());
      resolvedPartnerId = sanitize(resolvedPartnerId);
      map.put(
          "partner_id",
          new SettingInfo(SettingInfo.SettingType.Custom, source, resolvedPartnerId));
    }

    return map;
  }
}
