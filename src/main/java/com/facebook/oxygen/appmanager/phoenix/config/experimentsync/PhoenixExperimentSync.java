/*
 * Recomputes the Phoenix engine state when the rollout experiment or the killswitch gate changes,
 * and on each periodic run. syncEngineState first stores the package name from PhoenixQeConfig
 * into PhoenixConfig. It then either cancels that package's regular updates or reports an
 * experiment change to the Phoenix core. create builds a new instance on each call, inside the
 * given scope.
 */
package com.facebook.oxygen.appmanager.phoenix.config.experimentsync;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfigChangeReason;
import com.facebook.oxygen.appmanager.phoenix.config.qe.PhoenixQeConfig;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

public class PhoenixExperimentSync
        implements ConfigUpdateListener, PeriodicWorkTask, GatekeeperStore {

    private final Provider<PhoenixConfig> phoenixConfig;
    private final Provider<FlowStore> experimentStore;
    private final Provider<PhoenixServiceContract> phoenixCore;
    private final Provider<PhoenixQeConfig> qeConfig;
    private final Provider<UpdateServiceClient> updateManager;
    private InjectionContext injectionContext;

    /**
     * Not cached: each call enters injectorThis's scope, builds a new object and exits the scope
     * in finally, even if construction throws.
     */
    public static final PhoenixExperimentSync create(InjectionContext injectorThis,
            Object ignored) {
        try {
            InjectorRegistry.enterScope(injectorThis);
            return new PhoenixExperimentSync(injectorThis);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PhoenixExperimentSync(InjectionContext appScope) {
        phoenixConfig = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.PHOENIX_CONFIG, injectionContext);
        experimentStore = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.FLOW_STORE, injectionContext);
        phoenixCore = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, injectionContext);
        qeConfig = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.PHOENIX_QE_CONFIG, injectionContext);
        updateManager = InjectorRegistry.getLazy(
                BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext);
        injectionContext = new InjectionContext(0, appScope);
    }

    @Override
    public void onConfigsUpdated(Set<String> keys) {
        if (!keys.contains("sessionless__appmanager_phoenix_rollout")) {
            // Only changes in the sessionless rollout qe enable / disable the phoenix
            // engine during runtime.
            return;
        }

        syncEngineState();
    }

    @Override
    public void onGatekeepersChanged(Set<String> keys) {
        // Only the appmanager_phoenix_killswitch gate matters here; other changed keys are
        // ignored.
        if (keys.contains("appmanager_phoenix_killswitch")) {
            syncEngineState();
        }
    }

    @Override
    public void run() {
        // sync config & calculate engine state
        syncEngineState();
    }

    /**
     * setPackageName runs first, so a changed package is reported as PACKAGE_NAME before the
     * branch runs. Updates are cancelled only when the gate is off and
     * PhoenixQeConfig.isKillswitchOn is true. For example, gate false with QE true cancels, while
     * gate true or QE false falls through to notifyExperimentChange.
     */
    private void syncEngineState() {
        // pulling new config
        String sdkVersion = qeConfig.get().getSdkVersionOverride();
        // The name comes from the override read of PHOENIX_PACKAGE_NAME, which falls back to
        // SdkConstants.DEFAULT_PACKAGE_NAME when the read gives null.
        phoenixConfig.get().setPackageName(sdkVersion);
        // Phoenix engine enabled: cancel the package's regular updates.
        if (!phoenixConfig.get().isKillswitchEnabled() && qeConfig.get().isKillswitchOn()) {
            updateManager.get().cancelPackageUpdates(
                    sdkVersion, "Phoenix engine enabled for package");
        } else {
            notifyExperimentChange();
        }
    }

    private void notifyExperimentChange() {
        if (experimentStore.get().loadFlow().isPresent()) {
            // only notifies if there is a stored flow
            phoenixCore.get().notifyConfigChange(PhoenixConfigChangeReason.EXPERIMENT_CHANGE.name());
        }
    }

    @Override
    public String getName() {
        return "phoenix-experiment-sync";
    }
}
