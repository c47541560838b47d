package com.facebook.oxygen.appmanager.localapk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.localapk.flags.LocalApkGate;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfoParser;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class to manage information and operations related to the local apk. */
public class LocalApkManager {
  /** The {@link Context} to use throughout. */
  private final Provider<Context> contextProvider;

  /** Used for all time related operations. */
  private final Provider<Clock> clockProvider;

  /** The {@link ErrorLogger} for collecting and reporting errors. */
  private final Provider<ErrorLogger> errorReporterProvider;

  private final Provider<LocalApkGate> offlineConfigProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<PreloadedAppManager> preloadedAppsProvider;
  private final Provider<FactorySettingsStorage> factorySettingsProvider;

  private InjectionContext injectionScope;

  /**
   * Factory used by the injector. The injector is set only while the constructor runs, and it is
   * cleared even if the constructor throws.
   */
  public static final LocalApkManager create(
      InjectionContext ic, Object o$__scope) {
    try {
      InjectorRegistry.enterScope(ic);
      return new LocalApkManager(ic);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public LocalApkManager(InjectionContext scope) {
    injectionScope = new InjectionContext(0, scope);
    contextProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__CONTEXT,
            this.injectionScope);
    clockProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__CLOCK,
            this.injectionScope);
    errorReporterProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ERROR_LOGGER,
            this.injectionScope);

    offlineConfigProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_GATE,
            this.injectionScope);
    sharedPreferencesProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__SHARED_PREFERENCES,
            this.injectionScope);
    analyticsLoggerProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ANALYTICS_LOGGER_ID,
            this.injectionScope);
    packageManagerProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_MANAGER,
            this.injectionScope);
    preloadedAppsProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__PRELOADED_APP_MANAGER,
            this.injectionScope);
    factorySettingsProvider = InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ID_PROVIDER__FACTORY_SETTINGS_STORAGE,
            this.injectionScope);
  }

  /**
   * Once recordFallback has stored the flag for a package, this returns false for it from then on.
   * No code here ever clears fallback flags.
   */
  public boolean isEnabledFor(String packageName) {
    // Exit if no local APK is bundled
    if (!hasLocalApk(packageName)) {
      return false;
    }

    // Exit if it has already fallen back
    if (isFallback(packageName)) {
      return false;
    }

    // Exit if disabled
    return offlineConfigProvider.get().isEnabled();
  }

  /**
   * Adds three checks to isEnabledFor: the factory partner ID must be OPPO, the installed stub's
   * single signature must match the preloaded app record, and the stub must bundle a raw
   * "releaseinfo" resource.
   */
  public boolean isUsable(String packageName) {
    if (!isEnabledFor(packageName)) {
      return false;
    }

    // Exit if not run on an OPPO partner ROM
    if (!isOppoPartner()) {
      return false;
    }

    // Exit if Local APK signature verification fails
    if (!verifySignature(packageName)) {
      return false;
    }

    // Usable only if release info is bundled as well
    return hasReleaseInfo(packageName);
  }

  public boolean isOppoPartner() {
    Optional<String> mFactoryPartnerId =
        factorySettingsProvider.get().getSettings().getPartnerId();
    if (!mFactoryPartnerId.isPresent()) {
      return false;
    }

    String factoryPartnerId = mFactoryPartnerId.get();
    // A partner ID still pending configuration counts as not OPPO. The pending test runs on the
    // raw value, before normalization.
    if (PartnerId.isPendingConfiguration(factoryPartnerId)) {
      return false;
    }
    factoryPartnerId = PartnerId.normalize(factoryPartnerId);

    return factoryPartnerId.equals(PartnerId.OPPO.getId());
  }

  public boolean hasLocalApk(String packageName) {
    // 0 means either the stub has no raw "local" resource or the package is not installed.
    return getRawResourceId(packageName, "local") != 0;
  }

  public boolean hasReleaseInfo(String packageName) {
    return getRawResourceId(packageName, "releaseinfo") != 0;
  }

  /**
   * Check that the stub package installed on the device has exactly one
   * signature and that it matches the signature recorded for the preloaded
   * app.
   */
  public boolean verifySignature(String packageName) {
    // Extract Signature from the APK. Required for verification step below.
    final PackageInfo stubPackageInfo;
    try {
      stubPackageInfo = packageManagerProvider.get().getPackageInfo(
          packageName,
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      errorReporterProvider.get().reportException(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Package not found",
          e);
      return false;
    }

    if (stubPackageInfo == null) {
      errorReporterProvider.get().reportError(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Missing Package Info");
      return false;
    }

    if (stubPackageInfo.signatures == null) {
      errorReporterProvider.get().reportError(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Missing signature");
      return false;
    }

    // Exactly one signer is required. Both zero signatures and several signatures fail here.
    if (stubPackageInfo.signatures.length != 1) {
      errorReporterProvider.get().reportError(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Expected exactly one signature in apk file. Saw more than one");
      return false;
    }

    // What is the signature from preloaded apps. Does it match the signature
    // from the APK?
    final String preloadedAppSignature =
        preloadedAppsProvider.get().getPreloadedApp(packageName).signature;
    // The stub certificate is compared as the Base64 form of its SHA-1 digest, so the preloaded
    // app record must hold the same form.
    final String signatureFromApk =
        HashUtil.sha1Base64(stubPackageInfo.signatures[0].toByteArray());
    if (!preloadedAppSignature.equals(signatureFromApk)) {
      errorReporterProvider.get().reportError(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Signature in the stub does not match signature in PreloadedApp");
      return false;
    }

    return true;
  }

  /**
   * Copy Local APK (as bundled in the stub resources) to the local phone
   * storage.
   * @return The copied APK file on success. null otherwise
   */
  public File copyApkToSandbox(String packageName) {
    // Exit if disabled
    if (!isEnabledFor(packageName)) {
      return null;
    }

    // Exit if no local APK is bundled
    final int apkResourceId = getRawResourceId(packageName, "local");
    // Same lookup as hasLocalApk, repeated to get the ID itself.
    if (apkResourceId == 0) {
      return null;
    }

    // Get the resources of the stub that bundles the APK
    final Resources stubResources = getPackageResources(packageName);
    if (stubResources == null) {
      return null;
    }

    // The file name is the one stored for this package, so until clearFilenameMappings runs, a
    // repeated copy overwrites the same file.
    final File outputFileStream = new File(getSandboxPath(packageName));

    try (InputStream apkInputStream = stubResources.openRawResource(apkResourceId);
        FileOutputStream apkOutputStream = new FileOutputStream(outputFileStream)) {
      ByteStreams.copy(apkInputStream, apkOutputStream);
    } catch (IOException exception) {
      errorReporterProvider.get().reportException(
          "LOCAL_APK_COPY_APK_FILE_TO_SANDBOX_FAILED",
          "Failed to copy APK from stub resource to sandbox",
          exception);

      return null;
    }

    return outputFileStream;
  }

  /**
   * Compute the path where the APK would be copied to for the provided
   * package name
   */
  public String getSandboxPath(String packageName) {
    File sandboxRootDirectory = new File(
        contextProvider.get().getFilesDir(),
        "localapk_sandbox");

    // The result of mkdirs is ignored. If the directory cannot be created, the failure shows up
    // later as an IOException when the file is opened.
    sandboxRootDirectory.mkdirs();

    // May generate and store a new file name as a side effect.
    String filename = getSandboxFileName(packageName);
    File outputFilePath = new File(sandboxRootDirectory, filename);
    return outputFilePath.getAbsolutePath();
  }

  /**
   * Delete stale local APK files from the storage.
   */
  public void deleteStaleFiles() {
    File sandboxRootDirectory = new File(
        contextProvider.get().getFilesDir(),
        "localapk_sandbox");

    // Exit early if the directory doesn't exist
    if (!sandboxRootDirectory.exists()) {
      return;
    }

    // A file is deleted when it is more than one day old, or when its timestamp is in the future
    // (negative age). A file exactly one day old is kept.
    long now = clockProvider.get().now();
    long oneDayInMillis = TimeUnit.DAYS.toMillis(1);

    File[] allFiles = sandboxRootDirectory.listFiles();

    // listFiles returns null on an I/O error or when the path is not a directory.
    if (allFiles == null) {
      return;
    }

    for (final File file : allFiles) {
      long lastModified = file.lastModified();
      long age = now - lastModified;

      if (age < 0 || age > oneDayInMillis) {
        file.delete();
      }
    }
  }

  /**
   * Clear stored mappings <Package name> -> <Local APK Sandbox Filename>
   */
  public void clearFilenameMappings() {
    // All removals go through one editor and are committed together by a single apply. Fallback
    // flags use a different prefix, so they are kept.
    final Set<String> keys = sharedPreferencesProvider.get().getAll().keySet();
    final SharedPreferences.Editor editor =
        sharedPreferencesProvider.get().edit();
    for (final String key : keys) {
      if (key.startsWith(PREFERENCE_KEY_LOCAL_APK_FILENAME_PREFIX)) {
        editor.remove(key);
      }
    }

    editor.apply();
  }

  /**
   * Record that a package with a local APK has fallen back, and log an
   * analytics event with the reason.
   */
  public void recordFallback(
      String packageName,
      String fallbackReason,
      Long updateId) {
    // Packages that bundle no local APK get neither the flag nor the event.
    if (!hasLocalApk(packageName)) {
      return;
    }

    // After this, isEnabledFor and isUsable return false and copyApkToSandbox returns null for the
    // package.
    sharedPreferencesProvider.get().edit().putBoolean(
        PREFERENCE_KEY_LOCAL_APK_HAS_FALLEN_PREFIX + packageName,
        true).apply();

    // Fire an analytics event to notify the server
    final EventBuilder fallbackLogger =
        analyticsLoggerProvider.get().log(LocalApkEvents.fallbackEvent);

    fallbackLogger.addParam("fallback_reason", fallbackReason);
    fallbackLogger.addParam("package_name", packageName);
    // updateId is optional. When it is null, the field is left out of the event.
    if (updateId != null) {
      fallbackLogger.addParam("update_id", updateId);
    }
    // The event is sent only when sampled. The flag above is stored either way.
    if (fallbackLogger.isSampled()) {
      fallbackLogger.log();
    }
  }

  /**
   * Whether a fallback has been recorded for the package.
   */
  public boolean isFallback(String packageName) {
    return sharedPreferencesProvider.get().getBoolean(
        PREFERENCE_KEY_LOCAL_APK_HAS_FALLEN_PREFIX + packageName,
        false);
  }

  /**
   * Get the Resource ID for the specified filename. filename shall not
   * include extension. {@link Resources#getIdentifier(String, String, String)}
   *
   * @param resourceName The name of the resource to find, without the
   * package prefix or type suffix.
   *
   * @return The associated resource identifier. Returns 0 if no such
   * resource was found. (0 is not a valid resource ID.)
   */
  private int getRawResourceId(String packageName, String resourceName) {
    final Resources stubResources = getPackageResources(packageName);
    if (stubResources == null) {
      return 0;
    }
    // Looks the resource up in the stub package's own resources, not in this app's.
    return stubResources.getIdentifier(
        resourceName,
        "raw",
        packageName);
  }

  private Resources getPackageResources(String packageName) {
    try {
      return packageManagerProvider.get().getResourcesForApplication(
          packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // A package that is not installed yields null, which callers treat as having no bundled
      // resources.
      return null;
    }
  }

  /**
   * Return a unique filename associated with a particular Local APK package
   * name.
   */
  String getSandboxFileName(String packageName) {
    // The first call for a package picks a name like <packageName>.<random UUID>-local.apk and
    // stores it. Later calls return the stored name until clearFilenameMappings removes it.
    if (!sharedPreferencesProvider.get().contains(
        PREFERENCE_KEY_LOCAL_APK_FILENAME_PREFIX + packageName)) {
      // Generate a unique filename and keep using it
      String recommendedFilename = packageName + "." +
          UUID.randomUUID().toString() + "-local.apk" ;

      // Record the name in shared preferences.
      sharedPreferencesProvider.get().edit().putString(
          PREFERENCE_KEY_LOCAL_APK_FILENAME_PREFIX + packageName,
          recommendedFilename).apply();
    }

    // apply updates the in-memory preferences at once, so this read sees a name that was just
    // stored.
    return sharedPreferencesProvider.get().getString(
        PREFERENCE_KEY_LOCAL_APK_FILENAME_PREFIX + packageName,
        null);
  }

  /**
   * Extract {@link ReleaseInfo} JSON file from the provided stub and then
   * extract and return {@link ReleaseInfo} object.
   */
  public ReleaseInfo fetchReleaseInfo(String packageName) {
    final int releaseInfoId = getRawResourceId(packageName, "releaseinfo");
    if (releaseInfoId == 0) {
      return null;
    }

    final Resources stubResources = getPackageResources(packageName);
    if (stubResources == null) {
      return null;
    }

    // Read the entire ReleaseInfo String from the discovered resource
    // identified by releaseInfoId
    final ReleaseInfo releaseInfo;
    // The whole resource is read as UTF-8 text, 1024 characters at a time.
    try (InputStream inputStream =
          stubResources.openRawResource(releaseInfoId)) {
      Writer writer = new StringWriter();
      char[] buffer = new char[1024];
      Reader readerForResource = new BufferedReader(
          new InputStreamReader(inputStream, "UTF-8"));
      int charactersRead;
      while ((charactersRead = readerForResource.read(buffer)) != -1) {
        writer.write(buffer, 0, charactersRead);
      }
      final String jsonString = writer.toString();

      final JSONObject json = new JSONObject(jsonString);
      final JSONArray updatesArray = json.getJSONArray("updates");
      // Only the first entry of "updates" is used. A missing or empty array throws JSONException,
      // and the method returns null.
      final JSONObject releaseInfoJson = updatesArray.getJSONObject(0);

      releaseInfo = ReleaseInfoParser.parse(
          releaseInfoJson,
          errorReporterProvider.get());
    } catch (IOException | JSONException e) {
      errorReporterProvider.get().reportException(
          "LOCAL_APK_READ_RELEASE_INFO_JSON_FAILED",
          "Failed to read release info json file in resource",
          e);
      return null;
    }

    // Verify that the signature in the bundled release info matches the
    // signature recorded for the preloaded app
    final String preloadedAppSignature =
        preloadedAppsProvider.get().getPreloadedApp(packageName).signature;

    // Release info whose signature differs from the preloaded app record is rejected with null.
    if (!releaseInfo.signature.equals(preloadedAppSignature)) {
      errorReporterProvider.get().reportError(
          "LOCAL_APK_LOCAL_APK_STUB_SIGNATURE_VERIFICATION_FAILED",
          "Signature in the stub does not match signature in local Release Info");
      return null;
    }

    // Fire an analytics event to notify the server that we're going with the
    // offline flow.
    final EventBuilder loggingManager = analyticsLoggerProvider.get().log(
        LocalApkEvents.offlineVerificationEvent);

    // Marks that the offline flow is taken. It is sent only when sampled.
    if (loggingManager.isSampled()) {
      loggingManager.log();
    }

    return releaseInfo;
  }

  /**
   * Supported fallback reasons
   */
  public static class FallbackReason {
    public static String noReleaseInfo = "no_release_info";
    public static String installFailure = "install_failure";
    public static String releaseInfoFetchFailure = "release_info_fetch_failure";
  }

  /**
   * Key prefixes for shared preferences. The package name is appended, e.g.
   * /appmanager/localapk/fallback/<packageName>.
   */
  private static final String
      PREFERENCE_KEY_LOCAL_APK_HAS_FALLEN_PREFIX =
          "/appmanager/localapk/fallback/";

  /**
   * clearFilenameMappings removes every key that starts with this prefix.
   */
  private static final String
      PREFERENCE_KEY_LOCAL_APK_FILENAME_PREFIX =
          "/appmanager/localapk/filename/";
}
