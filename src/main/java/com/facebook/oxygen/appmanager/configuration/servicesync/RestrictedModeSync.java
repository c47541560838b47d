/*
 * Writes the restricted mode state, as 1 or 0, into the services configuration content provider. A
 * restricted mode change pushes at once. The periodic run first requires the ToS flag component's
 * enabled state to match restricted mode, but only while the tos_flag_check kill switch gatekeeper
 * is on. getInstance builds one shared instance lazily, and every collaborator is fetched through
 * its provider at the moment of use.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Pushes the restricted mode state to the services configuration provider.
 **/
public class RestrictedModeSync
        implements RestrictedModeChangeListener, PeriodicWorkTask {

    /**
     * volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile RestrictedModeSync instance;

    private final Provider<RestrictedModeController> restrictedModeProvider;
    private final Provider<ContentResolver> contentResolverProvider;
    private final Provider<ErrorLogger> errorReporterProvider;
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<FeatureFlags> gatekeepersProvider;
    private InjectionContext injectionContext;

    /**
     * The instance is built only when PooledInjectionContext.obtain returns non-null; otherwise
     * the current instance, possibly still null, is returned. The constructor runs on the scoped
     * injector between enterScope and exitScope, and the pooled context is released in finally.
     */
    public static final RestrictedModeSync getInstance(InjectionContext applicationContext, Object unused) {
        if (instance == null) {
            synchronized (RestrictedModeSync.class) {
                PooledInjectionContext context =
                        PooledInjectionContext.obtain(instance, applicationContext);
                if (context != null) {
                    try {
                        applicationContext = applicationContext.getScopedInjector();
                        try {
                            InjectorRegistry.enterScope(applicationContext);
                            instance = new RestrictedModeSync(applicationContext);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        context.release();
                    }
                }
            }
        }
        return instance;
    }

    public RestrictedModeSync(InjectionContext applicationContext) {
    // The injection context is created first because every provider below is looked up from it.
    injectionContext = new InjectionContext(0, applicationContext);
    restrictedModeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    contentResolverProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    gatekeepersProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    }

    @Override
    public void onRestrictedModeChanged(
            RestrictedModeController controller,
            RestrictedModeChangeType changeType) {
        pushRestrictedMode();
    }

    @Override
    public void run() {
     // When the check gatekeeper is on and the ToS flag disagrees with restricted mode, this run
     // writes nothing; with the gatekeeper off, every run pushes.
     if (gatekeepersProvider
        .get().isEnabled("appmanager_fbservices_tos_flag_check_kill_switch")
        && !isTosFlagInSync()) {
      // Don't push any values yet!
      return;
    }

        pushRestrictedMode();
    }

  /**
   * Checks whether the enabled state of the ToS flag component matches the restricted mode state.
   * @return whether the ToS flag is synced with the restricted mode state
   */
     private boolean isTosFlagInSync() {
    // Example: restricted with the component ENABLED gives true. Not restricted with the component
    // DEFAULT or DISABLED also gives true, since only the ENABLED state counts as on. Any mismatch
    // gives false.
    ComponentName componentName = new ComponentName(SdkConstants.SERVICES_PACKAGE,
           "com.facebook.oxygen.services.configuration.tosflag.FBServicesTosAcceptedFlag");
    try {
      int result = packageManagerProvider.get().getComponentEnabledSetting(componentName);
      boolean isFlagEnabled = (result == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
      if (restrictedModeProvider.get().isRestricted() == isFlagEnabled) {
                return true;
       }
        } catch (IllegalArgumentException e) {
            // getComponentEnabledSetting throws IllegalArgumentException when the component does
            // not exist, as when the services package is absent; that counts as out of sync, so
            // run skips the push.
            return false;
        }
        return false;
    }

    /**
     * Package-private push shared by both triggers. An unstable client is acquired, so the
     * provider process dying surfaces as an exception in this call; a null client, when no
     * provider serves the URI, returns quietly.
     */
    void pushRestrictedMode()  {
        ContentProviderClient contentProvider = null;
        try {
            contentProvider = contentResolverProvider.get()
                    .acquireUnstableContentProviderClient(ConfigurationContract.contentUri);

            if (contentProvider == null) {
                return;
            }

            ContentValues values = new ContentValues();
            int restrictedMode = restrictedModeProvider.get().isRestricted() ? 1 : 0;
            values.put(ConfigurationContract.SettingKeys.restrictedMode, restrictedMode);
            // Only the restrictedMode column is written, with no selection.
            contentProvider.update(ConfigurationContract.contentUri, values, null, null);
        } catch (DeadObjectException doe) {
            // DeadObjectException is caught before Throwable, so a provider process dying mid-call
            // is only debug-logged, not reported as an error.
            DebugLogger.debug(getName(), "hit doe while pushing restricted mode", doe);
        } catch (Throwable t) {
            errorReporterProvider.get().logError("FBSERVICES_RESTRICTED_MODE_PUSH_FAILED", t);
        } finally {
            // Once acquired, the client is released on every path, including after a failed
            // update.
            if (contentProvider != null) {
                contentProvider.release();
            }
        }
    }

    @Override
    public String getName() {
        return "FbServicesRestrictedModeSync";
    }
}
