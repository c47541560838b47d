/*
 * Listens for update lifecycle changes and emits a sampled analytics event when an update's state
 * is set or changes. onCreated logs only updates created as NEW and onChanged only when the state
 * field changed; deletions and module changes are ignored. logUpdateState skips ephemeral updates,
 * maps the state to an event type, then attaches installed and factory version codes, every
 * snapshot field, a list of modules with their extras, network type and free storage. All lookups
 * after the sampling check run only for sampled events.
 */
package com.facebook.oxygen.appmanager.update.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFormatter;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.analytics.NetworkTypeProvider;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

/**
 * Logger of changes in {@link com.facebook.oxygen.appmanager.update.info.UpdateInfo}
 */
public class UpdateInfoAnalyticsLogger implements UpdateInfoListener {
  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<NetworkTypeProvider> networkInfo;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<FeatureFlags> featureFlags;
  private InjectionContext injectionContext;

  public static final UpdateInfoAnalyticsLogger createInstance(
      InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new UpdateInfoAnalyticsLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public UpdateInfoAnalyticsLogger(InjectionContext injector) {
    // injectionContext is not yet assigned when the providers are requested.
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.packageManager =
        InjectorRegistry.getLazy(
            BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.analyticsLogger =
        InjectorRegistry.getLazy(
            BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    this.networkInfo =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NETWORK_TYPE_PROVIDER_ID, injectionContext);
    this.packageEnumerator =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
    this.featureFlags =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Only CreationType.NEW reaches logUpdateState; an update reported with any other creation type
   * produces no event.
   */
  @Override
  public void onCreated(UpdateInfo source, UpdateInfoListener.CreationType mightBeOld) {
    if (mightBeOld == UpdateInfoListener.CreationType.NEW) {
      logUpdateState(source);
    }
  }

  /**
   * A change that leaves the "state" field untouched produces no event, so each logged change
   * matches a state change; changedFields must not be null.
   */
  @Override
  public void onChanged(UpdateInfo updateInfo, Set<String> changedFields) {
    if (changedFields.contains("state")) {
      logUpdateState(updateInfo);
    }
  }

  @Override
  public void onDeleted(UpdateInfo deleted) {}

  @Override
  public void onModuleChanged(
      UpdateInfo update, UpdateModuleInfo updateModuleInfo, Set<String> changedFields) {}

  protected void logUpdateState(UpdateInfo updateInfo) {
    UpdateInfo.UpdateInfoSnapshot snap = updateInfo.getSnapshot();
    // Ephemeral updates are dropped before an event type is chosen, so they never reach the
    // analytics logger.
    if (snap.isEphemeral()) {
      return;
    }

    EventType logger;

    // The state is read from updateInfo.getState(), not from the snapshot taken above;
    // QUEUED_INSTALL and QUEUED_DELETE share queuedEvent.
    switch (updateInfo.getState()) {
      case NEW:
        logger = UpdateStateEvents.updateStartedEvent;
        break;
      case QUEUED_DOWNLOAD:
        logger = UpdateStateEvents.queuedDownloadEvent;
        break;
      case DOWNLOADING:
        logger = UpdateStateEvents.downloadingEvent;
        break;
      case POST_DOWNLOAD_PROCESSING:
        logger = UpdateStateEvents.postDownloadProcessingEvent;
        break;
      case WAITING_APPROVAL:
        logger = UpdateStateEvents.waitingApprovalEvent;
        break;
      case VERIFYING:
        logger = UpdateStateEvents.verifyingEvent;
        break;
      case QUEUED_INSTALL:
      case QUEUED_DELETE:
        logger = UpdateStateEvents.queuedEvent;
        break;
      case INSTALLING:
        logger = UpdateStateEvents.installingEvent;
        break;
      case DELETING:
        logger = UpdateStateEvents.deletingEvent;
        break;
      case SUCCESS:
        logger = UpdateStateEvents.successEvent;
        break;
      case FAILED:
        logger = UpdateStateEvents.failedEvent;
        break;
      case CANCELED:
        logger = UpdateStateEvents.canceledEvent;
        break;
      default:
        // A state with no predefined event gets one built here in the "update_states" category,
        // named "oxygen_update_" followed by the enum constant's name.
        logger = EventType.create("update_states", "oxygen_update_" + updateInfo.getState().name());
        break;
    }

    // Sampling is decided when the event is obtained; returning early skips all the package,
    // network and storage lookups below.
    EventBuilder event = analyticsLogger.get().log(logger);
    if (!event.isSampled()) {
      return;
    }

    event.addParam("installed_version_code", getInstalledVersionCode(updateInfo));
    event.addParam("previous_installer_name", getPreviousInstallerName(updateInfo));

    // The factory version code is added only when the flag is on and the enumerator returns a
    // version for the package; a null result leaves the param out instead of logging null.
    if (featureFlags.get().isEnabled("appmanager_factory_version_code")) {
      Integer factoryVercode = packageEnumerator.get().getVersionCode(updateInfo.getPackageName());
      if (factoryVercode != null) {
        event.addParam("factory_version_code", factoryVercode);
      }
    }

    // version_code carries the update's revision, while installed_version_code above reports what
    // PackageManager has installed.
    event.addParam("update_id", Long.valueOf(updateInfo.getUpdateId()));
    event.addParam("package_name", updateInfo.getPackageName());
    event.addParam("version_code", Integer.valueOf(updateInfo.getRevision()));

    // Each snapshot key is logged with an "update_" prefix, e.g. key "state" becomes
    // "update_state"; the value comes from getUpdateFieldValue and may be null.
    for (String key : snap.getMap().keySet()) {
      event.addParam("update_" + key, getUpdateFieldValue(updateInfo, key));
    }

    // module_count and the modules list both read getEvents(), so the count matches the number of
    // maps added below as long as the collection does not change between the two calls.
    event.addParam("module_count", Integer.valueOf(updateInfo.getEvents().size()));
    StatsListBuilder modules = event.getParams().addList("modules");

    Iterator<UpdateModuleInfo> iterator = updateInfo.getEvents().iterator();
    while (iterator.hasNext()) {
      UpdateModuleInfo moduleInfo = iterator.next();
      // Each module gets its own map with id, name and revision_code, plus every extras key
      // prefixed "module_", e.g. extras key "size" becomes "module_size".
      StatsBuilder module = modules.addMap();
      module.put("id", Long.valueOf(moduleInfo.getModuleId()));
      module.put("name", moduleInfo.getName());
      module.put("revision_code", Integer.valueOf(moduleInfo.getRevisionCode()));

      for (String key : moduleInfo.getExtras().getMap().keySet()) {
        module.put("module_" + key, getModuleFieldValue(moduleInfo, key));
      }
    }

    event.addParam("pid", Integer.valueOf(android.os.Process.myPid()));
    event.addParam("network_type", networkInfo.get().getNetworkType());
    event.addParam("network_subtype", networkInfo.get().getNetworkSubtype());
    event.addParam(
        "data_directory_storage",
        Long.valueOf(getStorageBytes(Environment.getDataDirectory().getPath())));

    // getExternalFilesDir returns null when shared storage is unavailable, so the
    // download-directory figure is then left out rather than failing.
    File external = context.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (external != null) {
      event.addParam("download_directory_storage", Long.valueOf(getStorageBytes(external.getPath())));
    }
    event.log();
  }

  /**
   * Listed keys are rendered through UpdateInfoFormatter; any other key, or a listed key the
   * formatter returns null for, falls back to the snapshot's raw string, and a key absent there
   * yields null.
   */
  private String getUpdateFieldValue(UpdateInfo info, String key) {
    String fieldValue;
    switch (key) {
      case "flow":
      case "policy":
      case "state":
      case "scope":
      case "release_network":
      case "release_action":
      case "download_api":
      case "download_status":
      case "download_reason":
      case "download_binary_type":
      case "installer_error_code":
      case "failed_state":
      case "canceled_state":
      case "user_approval":
      case "installer_api":
        fieldValue = UpdateInfoFormatter.fieldExtra(info, key);
        break;
      default:
        fieldValue = null;
    }

    if (fieldValue != null) {
      return fieldValue;
    }

    UpdateInfo.UpdateInfoSnapshot snapshot = info.getSnapshot();

    return snapshot.getString(key, null);
  }

  private String getModuleFieldValue(UpdateModuleInfo info, String key) {
    return info.getExtras().getString(key, null);
  }

  /**
   * Queries with flags 0 and returns the installed versionCode as text; a package that is not
   * installed yields the literal "not installed", so this never returns null.
   */
  private String getInstalledVersionCode(UpdateInfo updateInfo) {
    try {
      return Integer.toString(
          packageManager.get().getPackageInfo(updateInfo.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException ignored) {
      // Not installed
      return "not installed";
    }
  }

  private String getPreviousInstallerName(UpdateInfo updateInfo) {
    return packageEnumerator.get().getInstallerPackageName2(updateInfo.getPackageName());
  }

  /**
   * Free bytes are block size times available blocks, computed as long: 4096-byte blocks with
   * 1,000,000 available give 4,096,000,000, which is beyond int's range.
   */
  private static long getStorageBytes(String path) {
    StatFs statFs = new StatFs(path);
    return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
  }
}
