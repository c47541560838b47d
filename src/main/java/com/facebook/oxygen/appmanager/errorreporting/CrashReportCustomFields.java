/*
 * Attaches device, partner, signature, preload SDK and module details to crash reports through
 * ErrorLogger. When run() executes as an Initializer, some values are recorded once as fixed
 * custom fields. Others are registered as supplier objects that compute their text each time their
 * getCustomData is called. Those suppliers keep a back-reference to this instance and read its
 * package-visible providers or call its JSON helpers. Every dependency is a Provider looked up in
 * the constructor and resolved only when first used.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettings;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.modules.common.AppModuleUtil;
import com.facebook.oxygen.common.errorreporting.acra.OxpAcraConfig;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.oxygen.sdk.status.AppManagerInfo;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperRegistry;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.qe.api.manager.Authority;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportCustomFields implements Initializer {
  private final Provider<ErrorLogger> errorLogger;
  private final Provider<String> deviceId;
  private final Provider<FactorySettingsStorage> factorySettings;
  /**
   * Package-visible so that FirstMccMncSupplier and LatestMccMncSupplier can query the SIM tracker
   * through their back-reference.
   */
  final Provider<SimTracker> configurationStore;
  private final Provider<FeatureFlags> experimentOverrides;
  private final Provider<GatekeeperRegistry> gatekeeperStore;
  private final Provider<SdkStatusCollector> preloadSdkInfoProvider;
  private final Provider<QuickExperimentProvider> qeStore;
  /**
   * Package-visible for ModulesInstalledSupplier, which reads split names through it.
   */
  final Provider<AppModuleUtil> appModuleUtil;

  /**
   * Child context built in the constructor and passed to each provider lookup.
   */
  private InjectionContext __injectioncontext;

  public static final CrashReportCustomFields create(
      InjectionContext injectionContext, Object unused) {
    try {
      // The scope is entered around construction and exited in finally, so it is popped even when
      // the constructor throws.
      InjectorRegistry.enterScope(injectionContext);
      return new CrashReportCustomFields(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public CrashReportCustomFields(InjectionContext injectioncontext) {
    // Must be assigned before the provider lookups below, because each lookup receives this
    // context.
    __injectioncontext = new InjectionContext(0, injectioncontext);
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectioncontext);
    deviceId = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID, __injectioncontext);
    factorySettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, __injectioncontext);
    configurationStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, __injectioncontext);
    experimentOverrides = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, __injectioncontext);
    gatekeeperStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPER_REGISTRY, __injectioncontext);
    preloadSdkInfoProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, __injectioncontext);
    qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, __injectioncontext);
    appModuleUtil = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_MODULE_UTIL, __injectioncontext);
  }

  @Override
  public void run() {
    // Device id and partner id are fixed at init time; if either changes later, reports keep the
    // old value.
    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.OXP_DEVICE_ID.getFieldName(), deviceId.get());

    FactorySettings settings = factorySettings.get().getSettings();
    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.PARTNER_ID.getFieldName(),
        (String) settings.getPartnerId().or("null"));

    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.SIGNATURE_TYPE.getFieldName(),
        SignatureState.getSignatureType().name());

    // SDK fields are also recorded once here, unlike the supplier-backed fields that follow.
    addPreloadSdkFields();

    // Suppliers from here on receive this instance, so they read its providers when asked for data
    // rather than now.
    errorLogger.get().addCustomDataSupplier(
        OxpAcraConfig.CustomFields.FIRST_MCC_MNC.getFieldName(),
        new FirstMccMncSupplier(this));

    errorLogger.get().addCustomDataSupplier(
        OxpAcraConfig.CustomFields.LATEST_MCC_MNC.getFieldName(),
        new LatestMccMncSupplier(this));

    errorLogger.get().addCustomDataSupplier(
        OxpAcraConfig.CustomFields.GATEKEEPERS.getFieldName(),
        new GatekeepersSupplier(this));

    errorLogger.get().addCustomDataSupplier(
        OxpAcraConfig.CustomFields.QUICK_EXPERIMENTS.getFieldName(),
        new QuickExperimentsSupplier(this));

    // Runs last and may add nothing; see the signature check inside.
    addModulesInstalledField();
  }

  /**
   * Builds a JSON object keyed by every gatekeeper name in the registry, with its FeatureFlags
   * enabled state as the value. For example, two gatekeepers give {"gk_a":true,"gk_b":false}, and
   * an empty registry gives "{}".
   */
  final String getPreloadSettingsJson() {
    try {
      JSONObject json = new JSONObject();
      for (String gk : gatekeeperStore.get().keySet()) {
        json.put(gk, experimentOverrides.get().isEnabled(gk));
      }
      return json.toString();
    }
    catch (JSONException e) {
      // A JSON failure becomes a string starting with "error: " instead of an exception, so the
      // supplier still returns text.
      return "error: " + e.toString();
    }
  }

  /**
   * Maps each quick experiment name to its effective value, so overridden experiments show the
   * value actually in force.
   */
  final String getQuickExperimentsJson() {
    try {
      JSONObject json = new JSONObject();
      for (String qe : qeStore.get().getExperimentNames()) {
        Object qeValue = qeStore.get().getValue(Authority.EFFECTIVE, qe);
        // A null value is stored as JSONObject.NULL, because putting a Java null into an org.json
        // object would remove the key; the experiment still appears, as {"qe_x":null}.
        json.put(qe, qeValue != null ? qeValue : JSONObject.NULL);
      }
      return json.toString();
    }
    catch (JSONException e) {
      return "error: " + e.toString();
    }
  }

  /**
   * Reads the preload SDK status once and copies its parts into separate fields. Installer and app
   * manager details each get one "not installed" marker when absent instead of a full set of
   * fields.
   */
  private void addPreloadSdkFields() {
    PreloadSdkInfo sdkInfo = preloadSdkInfoProvider.get().getPreloadSdk();

    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.PRELOAD_SDK_TYPE.getFieldName(),
        sdkInfo.sdkType.name());
    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.PRELOAD_SDK_OPERATIONAL.getFieldName(),
        Boolean.toString(sdkInfo.operational));
    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.PRELOAD_SDK_ISSUES.getFieldName(),
        sdkInfo.issues.toString());

    // With no installer, only the package-name field is added; the other installer fields stay
    // absent from reports.
    if (sdkInfo.installerInfo == null) {
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_PACKAGE_NAME.getFieldName(),
          "not installed");
    } else {
      InstallerInfo installerInfo = sdkInfo.installerInfo;
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_PACKAGE_NAME.getFieldName(),
          installerInfo.packageName);
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_VERSION_CODE.getFieldName(),
          Integer.toString(installerInfo.uid));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_VERSION_NAME.getFieldName(),
          installerInfo.certificate);
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_TARGET_SDK.getFieldName(),
          Integer.toString(installerInfo.targetVersion));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_API_LEVEL.getFieldName(),
          Integer.toString(installerInfo.version));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_ENABLED.getFieldName(),
          Boolean.toString(installerInfo.valid));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_ORIGIN.getFieldName(),
          installerInfo.origin.name());
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_TYPE.getFieldName(),
          installerInfo.type.name());
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_INSTALLER_PRIVILEGES.getFieldName(),
          installerInfo.privileges.toString());
    }

    // Same rule for the app manager: only the package-name field is written when its info is
    // missing.
    if (sdkInfo.appManagerInfo == null) {
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_PACKAGE_NAME.getFieldName(),
          "not installed");
    } else {
      AppManagerInfo appManagerInfo = sdkInfo.appManagerInfo;
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_PACKAGE_NAME.getFieldName(),
          appManagerInfo.packageName);
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_VERSION_CODE.getFieldName(),
          Integer.toString(appManagerInfo.versionCode));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_VERSION_NAME.getFieldName(),
          appManagerInfo.versionName);
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_TARGET_SDK.getFieldName(),
          Integer.toString(appManagerInfo.targetSdk));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_API_LEVEL.getFieldName(),
          Integer.toString(appManagerInfo.apiLevel));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_ENABLED.getFieldName(),
          Boolean.toString(appManagerInfo.enabled));
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_ORIGIN.getFieldName(),
          appManagerInfo.origin.name());
      errorLogger.get().addCustomField(
          OxpAcraConfig.CustomFields.PRELOAD_SDK_APPMANAGER_TYPE.getFieldName(),
          appManagerInfo.type.name());
    }

    // packs all alternative preload SDK entries into one string field
    StringBuilder sb = new StringBuilder();
    // Each alternative adds one bracketed block ending in "]], ". For example, a single
    // alternative with no installer yields "[[type=T, operational=false, issues=I,
    // installer=[null], ]], ", and an empty list yields "".
    for (PreloadSdkInfo e : sdkInfo.alternatives) {
      sb.append("[");
        sb.append("[");
          sb.append("type=").append(e.sdkType).append(", ");
          sb.append("operational=").append(e.operational).append(", ");
          sb.append("issues=").append(e.issues).append(", ");
          sb.append("installer=[");
            // A null installer prints "null" inside the installer brackets instead of its fields.
            if (e.installerInfo == null) {
              sb.append("null");
            } else {
              sb.append("packageName=").append(e.installerInfo.packageName).append(", ");
              sb.append("versionCode=").append(e.installerInfo.uid).append(", ");
              sb.append("versionName=").append(e.installerInfo.certificate).append(", ");
              sb.append("targetSdk=").append(e.installerInfo.targetVersion).append(", ");
              sb.append("apiLevel=").append(e.installerInfo.version).append(", ");
              sb.append("enabled=").append(e.installerInfo.valid).append(", ");
              sb.append("origin=").append(e.installerInfo.origin).append(", ");
              sb.append("type=").append(e.installerInfo.type).append(", ");
              sb.append("privileges=").append(e.installerInfo.privileges).append(", ");
            }
          sb.append("]").append(", ");
        // Every entry, including the last, ends with this separator, so the string always carries
        // a trailing ", " when non-empty.
        sb.append("]], ");
    }

    errorLogger.get().addCustomField(
        OxpAcraConfig.CustomFields.PRELOAD_SDK_ALT.getFieldName(),
        sb.toString());
  }

  private void addModulesInstalledField() {
    // When the signature is not verified, the modules supplier is never registered and reports
    // carry no MODULES_INSTALLED field.
    if (!SignatureState.isVerified()) {
      return;
    }

    errorLogger.get().addCustomDataSupplier(
        OxpAcraConfig.CustomFields.MODULES_INSTALLED.getFieldName(),
        new ModulesInstalledSupplier(this));
  }
}
