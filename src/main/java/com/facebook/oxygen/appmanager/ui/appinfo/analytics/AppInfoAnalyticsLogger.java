/*
 * Sends app info screen UI events to the structured logger. logEvent builds an event only when the
 * logger samples it, then fills in the event and component type names, the component label and
 * tag, installed app versions, the restricted-mode flag, device model, brand and manufacturer, and
 * optional extras. AppInfoEventParams is a chained builder callers use to put those extras
 * together under fixed keys. The constructor resolves providers from a child injection context,
 * and logEvent dereferences them on each call.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.analytics;

import android.os.Build;

import com.facebook.analytics.structuredlogger.appmanager.AppInfoUiEvents;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

import java.util.Map;

/**
 * Logs app info UI events through the structured logger.
 */
public class AppInfoAnalyticsLogger {
  private final Provider<StructuredLogger> structuredLogger;
  private final Provider<InstalledAppVersions> deviceInfoProvider;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private InjectionContext injectionContext;

  /**
   * Creates the logger inside the injector's scope; finally exits the scope even if the
   * constructor throws.
   */
  public static final AppInfoAnalyticsLogger createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppInfoAnalyticsLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /** Event types and parameters of the app info screen. */
  public static class AppInfoEvents {
    /**
     * Logged as strings through name(), so renaming a constant changes the values that reach the
     * logs.
     */
    public static enum ComponentType {
      ACTIVITY,
      FRAGMENT,
      LIST_ITEM,
      IMAGE,
      TEXT,
      BUTTON,
      SWITCH
    }

    /**
     * Also logged by name().
     */
    public static enum EventType {
      VIEW,
      CLICK,
      EXIT
    }

    // Extra parameters attached to an event.
    public static class AppInfoEventParams extends ExtrasBuilder {
      public AppInfoEventParams() {}
      /**
       * Starts from the given key-value map; the setters below add entries to it.
       */
      public AppInfoEventParams(Map<String, String> extras) {
        super(extras);
      }

      public AppInfoEventParams setPackageName(String packageName) {
        // Each setter returns this so calls chain, for example new
        // AppInfoEventParams().setPackageName(name).setPackagesCount(3).
        put("package_name", packageName);
        return this;
      }

      public AppInfoEventParams setPackagesCount(int packagesCount) {
        // Typed puts keep the int and boolean setters apart from the string ones.
        putInt("packages_count", packagesCount);
        return this;
      }

      public AppInfoEventParams setFragmentsCount(int fragmentsCount) {
        putInt("fragments_count", fragmentsCount);
        return this;
      }

      public AppInfoEventParams setFragmentIndex(int fragmentIndex) {
        putInt("fragment_index", fragmentIndex);
        return this;
      }

      public AppInfoEventParams setFragmentVisible(boolean visible) {
        putBoolean("is_fragment_visible", visible);
        return this;
      }

      public AppInfoEventParams setCurrentFragment(String fragmentName) {
        put("current_fragment", fragmentName);
        return this;
      }

      public AppInfoEventParams setPrevFragment(String fragmentName) {
        put("prev_fragment", fragmentName);
        return this;
      }

      public AppInfoEventParams setAction(String action) {
        put("action", action);
        return this;
      }
    }
  }

  /**
   * Creates a new AppInfoAnalyticsLogger.
   */
  public AppInfoAnalyticsLogger(InjectionContext injector) {
    // The child context is created before the providers are looked up, so they resolve against it.
    this.injectionContext = new InjectionContext(0, injector);
    this.structuredLogger =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, injectionContext);
    this.deviceInfoProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS, injectionContext);
    this.restrictedModeManager =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
  }

  /**
   * Logs a component event together with app versions and device data.
   */
  public void logEvent(
      AppInfoEvents.EventType eventType,
      AppInfoEvents.ComponentType component,
      String componentLabel,
      String componentTag,
      Extras params) {

    // A new event object on each call. isSampled gates everything after it, so the version and
    // restricted-mode providers are only used for sampled events.
    final AppInfoUiEvents appInfoEvents = AppInfoUiEvents.Factory.create(structuredLogger.get());
    if (appInfoEvents.isSampled()) {
      final InstalledAppVersions.VersionSnapshot versions = deviceInfoProvider.get().getVersions();

      // Build.MODEL, BRAND and MANUFACTURER are platform strings fixed for the device; extras are
      // passed as null when no params are given.
      appInfoEvents
          .eventType(eventType.name())
          .componentType(component.name())
          .componentName(componentLabel)
          .containerName(componentTag)
          .appManagerVersionCode(versions.amVersionCode)
          .appManagerVersionName(versions.amVersionName)
          .inVersionCode(versions.inVersionCode)
          .inVersionName(versions.inVersionName)
          .appManagerRemoved(restrictedModeManager.get().isRestricted())
          .deviceModelName(Build.MODEL)
          .deviceBrand(Build.BRAND)
          .deviceManufacturer(Build.MANUFACTURER)
          .extras(params != null ? params.getMap() : null)
          .log();
    }
  }
}
