/*
 * Sends one structured WaResetEvent that combines app state from AppStateProvider, the hard and
 * soft restricted-mode flags, device build fields and the time since the last recorded reset.
 * Collaborators are lazy, so none is resolved until logResetEvent or getElapsedSinceReset needs
 * it. Two collaborators come from a child injection scope made in the constructor. The logger, the
 * app-state provider, the restricted-mode state and the clock come from the registry without that
 * scope.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.os.Build;

import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics.structuredlogger.events.WaResetEvent;
import com.facebook.common.time.Clock;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.apps.AppStateProvider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;
import com.facebook.bindings.BindingIds;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class WaTosResetLogger {

    public enum EventType {
        WA_RESET,
        ;
    }

    private final Lazy<StructuredLogger> structuredLogger =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID);
    private final Lazy<AppStateProvider> appStateProvider =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_STATE_PROVIDER);
    private final Lazy<RestrictedModeState> restrictedModeState =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_STATE);
    /**
     * Resolved through injectionScope, so which binding is found can depend on the child context,
     * unlike the registry-wide fields above.
     */
    private final Lazy<SoftRestrictedModeUtils> softRestrictedConfig;
    private final Lazy<RestrictedModeResetStore> installTimeStore;
    private final Lazy<Clock> clock;
    private InjectionContext injectionScope;

    /**
     * Wraps the caller's injector in a new InjectionContext with id 0 and resolves the
     * soft-restricted and reset-store lookups through it; the clock is still resolved without the
     * scope.
     */
    public WaTosResetLogger(InjectionContext injector) {
        this.injectionScope = new InjectionContext(0, injector);
        this.softRestrictedConfig =
                InjectorRegistry.getLazy(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, this.injectionScope);
        this.installTimeStore =
                InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, this.injectionScope);
        this.clock =
                InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK);
    }

    /**
     * All event fields are gathered only when the event is sampled, so on unsampled calls the
     * app-state, restricted-mode and reset-store lazies are never resolved.
     */
    void logResetEvent() {
        final WaResetEvent logger = WaResetEvent.Factory.create(structuredLogger.get());
        if (logger.isSampled()) {
            final AppStateProvider.AppState event = appStateProvider.get().getAppState();
            logger.setEventType(EventType.WA_RESET.name())
                    .setTimeSinceReset(getElapsedSinceReset())
                    .setSource(event.source)
                    .setStatus(event.status)
                    .setVersion(event.version)
                    .setDetail(event.detail)
                    .setRestrictedMode(restrictedModeState.get().isRestricted())
                    .setSoftRestrictedMode(softRestrictedConfig.get().isSoftRestrictedMode())
                    .setModel(Build.MODEL)
                    .setBrand(Build.BRAND)
                    .setManufacturer(Build.MANUFACTURER)
                    .log();
        }
    }

    /**
     * A stored reset time of 0 means no reset was recorded, so the result is 0 instead of the
     * clock's full value. Otherwise it is now minus the reset time in the clock's units, for
     * example now 5000 and reset 3000 give 2000.
     */
    private long getElapsedSinceReset() {
        final long timestamp = installTimeStore.get().getLastResetTime();
        if (timestamp == 0) {
            return 0;
        } else {
            return clock.get().now() - timestamp;
        }
    }

    /**
     * Factory in the injector's create shape; only the injector argument is used, as the parent of
     * the new logger's child scope.
     */
    public static final WaTosResetLogger create(int id, InjectionContext injector, Object obj) {
        return new WaTosResetLogger(injector);
    }
}
