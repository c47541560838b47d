package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.SetPackageStateHelper;
import com.facebook.oxygen.common.broadcast.DynamicBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;
import com.google.common.collect.ImmutableList;

import java.util.Set;

/**
 * This class performs the following for a given config change:
 *
 * <p>* Pushes the FBNS kill switch value to FbServices.
 *
 * <p>* Disables / enables the FbServices app depending on the FbServices kill switch.
 */
public class FbServicesKillSwitchSync implements PeriodicWorkTask, GatekeeperStore {

  /**
   * Re-pushes the FBNS kill switch whenever the FbServices package changes.
   */
  private class PackageChangeReceiver extends DynamicBroadcastReceiver {

    @Override
    protected ImmutableList<IntentFilter> createIntentFilters() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
      // Package broadcasts carry a package: data URI. Without this scheme, the filter would match
      // none of them.
      filter.addDataScheme("package");
      // 0 is PATTERN_LITERAL, so only this exact package name matches.
      filter.addDataSchemeSpecificPart(SdkConstants.SERVICES_PACKAGE, 0);
      return ImmutableList.of(filter);
    }

    @Override
    protected void handleIntent(Context context, Intent intent) {
      DebugLogger.debug(TAG, "onReceiveBroadcast(): %s", intent);
      onPackageChanged();
    }
  }

  private static final String TAG = "FbServicesKillSwitchSync";
  private static final String KIL_SWITCH_FLAG = "appmanager_fbservices_killswitch";

  /**
   * Preference key marking that this class disabled FbServices, so it only re-enables an app it
   * disabled itself.
   */
  private static final String APP_DISABLED_BY_APPMANAGER = "/fbservices/app_disabled_by_appmanager";

  /**
   * volatile, so a thread passing the unlocked null check sees a fully constructed instance.
   */
  private static volatile FbServicesKillSwitchSync instance;

  public static final FbServicesKillSwitchSync create(InjectionContext injectionContext, Object injectableSource) {
    if (instance == null) {
      synchronized (FbServicesKillSwitchSync.class) {

        PooledInjectionContext p = PooledInjectionContext.obtain(instance, injectionContext);
        if (p != null) {
          try {
            // Built with the application injector, so the singleton does not hold on to the
            // caller's context.
            InjectionContext p1 = injectionContext.getApplicationInjector();

            try {
              InjectorRegistry.enterScope(p1);
              instance = new FbServicesKillSwitchSync(p1);
            } finally {
              InjectorRegistry.exitScope();
            }

          } finally {
            p.release();
          }
        }

      }
    }
    return instance;
  }

  private final Provider<Context> context;
  private final Provider<FeatureFlags> killSwitchStore;
  private final Provider<ContentResolver> contentResolver;
  private final Provider<PackageManager> packageManager;
  private final Provider<SetPackageStateHelper> installer;
  private final Provider<SharedPreferences> sharedPreferences;
  private final Provider<ErrorLogger> errorReporter;

  private PackageChangeReceiver receiver;

  private InjectionContext mInjectionContext;

  public FbServicesKillSwitchSync(InjectionContext injectionContext) {
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, mInjectionContext);
    this.killSwitchStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, mInjectionContext);
    this.contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, mInjectionContext);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, mInjectionContext);
    this.installer = InjectorRegistry.getLazy(BindingIds.BindingKeys.SET_PACKAGE_STATE_HELPER, mInjectionContext);
    this.sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, mInjectionContext);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext);
    this.mInjectionContext = new InjectionContext(0, injectionContext);
  }

  @Override
  public void onGatekeepersChanged(Set<String> updatedGatekeepers) {
    // Either flag triggers the full apply, which pushes the FBNS value and syncs the app state
    // together.
    if (updatedGatekeepers.contains("appmanager_fbns_soft_killswitch")
        || updatedGatekeepers.contains(KIL_SWITCH_FLAG)) {
      applyKillSwitch();
    }
  }

  @Override
  public void run() {
    applyKillSwitch();
  }

  /**
   * Performs the following:
   *
   * <p>1. Registers a listener for the fb_services package changed intent. 2. Pushes the Fbns
   * kill switch to FbServices. 3. Syncs the FbServices kill switch with the fb_services app state,
   * disabling or re-enabling the app if needed.
   */
  private void applyKillSwitch() {
    // The receiver is registered first, so a package change caused by syncAppState below re-pushes
    // the flag.
    ensureReceiverRegistered();
    pushKillSwitchFlag();
    syncAppState();
  }

  /** Called when the FbServices package changes. */
  private void onPackageChanged() {
    // Only re-pushes the flag. It never re-runs syncAppState, so state changes made elsewhere are
    // not reversed from here.
    pushKillSwitchFlag();
  }

  /** Ensures the package changed listener is active. */
  private synchronized void ensureReceiverRegistered() {
    // synchronized, so concurrent run and onConfigChanged calls register a single receiver. It is
    // never unregistered.
    if (receiver == null) {
      receiver = new PackageChangeReceiver();
      receiver.register(context.get());
    }
  }

  /** Pushes the value of the Fbns kill switch to the fb_services app */
  void pushKillSwitchFlag() {
    ContentProviderClient contentProvider = null;
    try {
      contentProvider =
          contentResolver.get().acquireUnstableContentProviderClient(ConfigurationContract.contentUri);
      if (contentProvider == null) {
        // FbServices is not present on the device.
        return;
      }
      // Must match the flag name in KillSwitchFlagsProvider and in onConfigChanged.
      final boolean isEnabled = killSwitchStore.get().isEnabled("appmanager_fbns_soft_killswitch");
      final ContentValues values = new ContentValues();
      values.put(ConfigurationContract.SettingKeys.fbnsKillSwitch, isEnabled ? 1 : 0);
      contentProvider.update(ConfigurationContract.contentUri, values, null, null);
    } catch (DeadObjectException doe) {
      DebugLogger.error(getName(), "hit doe while pushing fbns kill switch", doe);
    } catch (Throwable t) {
      errorReporter.get().logError("FBSERVICES_FBNS_KILLSWITCH_PUSH_FAILED", t);
    } finally {
      if (contentProvider != null) {
        contentProvider.release();
      }
    }
  }

  /**
   * Enables / disables the FbServices app depending on the killswitch state. When enabled, the app
   * is disabled. When disabled the app is re-enabled.
   *
   * <p>This method does not do anything if:
   *
   * <p>* The FbServices app is disabled by the user * The FbServices app is disabled by a different
   * app
   */
  void syncAppState() {
    // The app is not installed at all.
    try {
      // NameNotFoundException means FbServices is not installed, so there is nothing to sync.
      packageManager.get().getPackageInfo(SdkConstants.SERVICES_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException nne) {
      return;
    }

    // Kill switch on means the app is disabled.
    final int targetState =
        killSwitchStore.get().isEnabled(KIL_SWITCH_FLAG)
            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    final int actualState =
        packageManager.get().getApplicationEnabledSetting(SdkConstants.SERVICES_PACKAGE);
    // DEFAULT (0) is not ENABLED (1), so an app in its default state is explicitly set to ENABLED
    // when the switch is off.
    if (actualState == targetState) {
      // FbServices is already in the target state
      return;
    }
    // A user's disable is left alone in both directions.
    if (actualState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
      DebugLogger.debug(
          TAG, "FbServices was disabled by a user. Will not re-enable.");
      return;
    }
    // A plainly DISABLED app is re-enabled only if the marker shows this class disabled it. Other
    // disabled states skip this check.
    if (targetState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        && actualState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
      if (!sharedPreferences.get()
          .getBoolean(APP_DISABLED_BY_APPMANAGER, false)) {
        DebugLogger.debug(
            TAG, "FbServices was disabled by a different app. Will not re-enable.");
        return;
      }
    }

    // Enable or disable the FbServices app.
    DebugLogger.debug(TAG, "FbServices changing state to %d", targetState);
    // The marker is updated only when the state change succeeded. On failure it keeps its old
    // value.
    if (installer.get().setPackageState(SdkConstants.SERVICES_PACKAGE, targetState)) {
      final SharedPreferences.Editor editor = sharedPreferences.get().edit();
      if (targetState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        // Cleared on enable, so a later disable by another app is not taken for one made here.
        editor.remove(APP_DISABLED_BY_APPMANAGER);
      } else if (targetState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        editor.putBoolean(APP_DISABLED_BY_APPMANAGER, true);
      }
      // commit writes synchronously, so the marker is persisted before this method returns.
      editor.commit();

      DebugLogger.debug(TAG, "FbServices app state changed successfully.");
    }
  }

  @Override
  public String getName() {
    return TAG;
  }
}
