/*
 * Decides whether the mobile-site terms handler activity is enabled and keeps its component state
 * in sync. updateComponentState enables it only on API 23 or newer, when the user has not accepted
 * and the required-terms flag is on. It then turns the handler back off unless it resolves as the
 * default handler for the terms link. An event is logged when the state changes to enabled or to
 * disabled. The check reruns on terms experiment changes, own-package updates and each periodic
 * run. A new reset hash from the experiment clears the stored acceptance first.
 */
package com.facebook.oxygen.appmanager.ui.msitetos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.qe.api.QuickExperimentProvider;

import java.util.Set;

public class MSiteTosManager implements ConfigUpdateListener, MyPackageUpdatedListener,
    PeriodicWorkTask {
    private final String TAG = "MSiteTosManager";
    /**
     * Intent for the terms link, used to ask the package manager which activity handles it by
     * default; it is built once per instance.
     */
    private final Intent browserIntent = new Intent(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.parse("https://m.facebook.com/jrdr/am/tos"));
    private InjectionContext scope;
    private final Provider<Context> contextProvider;
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<QuickExperimentProvider> qeProvider;
    private final Provider<SharedPreferences> preferencesProvider;
    private final Provider<AnalyticsLogger> analyticsProvider;

    public static final MSiteTosManager create(final InjectionContext injector, final Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new MSiteTosManager(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }


    public MSiteTosManager(final InjectionContext injector) {
        // The child context is made before the providers are resolved because they are bound to
        // it.
        this.scope = new InjectionContext(0, injector);
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.scope);
        this.qeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.preferencesProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scope);
        this.analyticsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.scope);
    }


    @Override
    public void onConfigsUpdated(Set<String> changedExperiments) {
        // Only a change to the terms experiment triggers the reset check and a state refresh;
        // other config updates are ignored.
        if (changedExperiments.contains("sessionless__appmanager_msite_tos_experiment")) {
            resetAcceptanceOnHashChange();
            updateComponentState();
        }
    }

    private void resetAcceptanceOnHashChange() {
        SharedPreferences.Editor editor = this.preferencesProvider.get().edit();

        String resetHash = this.qeProvider.get().getString(0,
            0,
            MSiteTosParams.resetHashParam,
            null);

        String lastResetHash = this.preferencesProvider.get().getString(
            "/oxygen/app_manager/ui/msitetos/lastresethash", null);

        // Acceptance is cleared only when the experiment gives a hash that differs from the stored
        // one. For example, stored a1 and new b2 removes the accepted flag; a null hash never
        // clears it.
        if (resetHash != null && !resetHash.equals(lastResetHash)) {
            editor.remove("/oxygen/app_manager/ui/msitetos/accepted");
        }

        // The current hash is stored so that the same hash does not clear acceptance again on a
        // later update.
        editor.putString("/oxygen/app_manager/ui/msitetos/lastresethash", resetHash);
        editor.apply();
    }

    public void updateComponentState() {
        ComponentName me = new ComponentName(this.contextProvider.get(),
            MSiteTosHandlerActivity.class);
        // The prior state is read first so that events below fire only on a change.
        int previousState = this.packageManagerProvider.get().getComponentEnabledSetting(me);
        boolean enabled = shouldShowTos();
        // DONT_KILL_APP keeps the app process running while the component setting changes.
        this.packageManagerProvider.get().setComponentEnabledSetting(me,
            enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
        if (enabled) {
            // keep the handler only while it is the default target for the link
            ResolveInfo defaultApp = this.packageManagerProvider.get().resolveActivity(
                browserIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
            // The handler is enabled first because a disabled component cannot resolve. If nothing
            // resolves, or another activity such as a chooser is the default, it is disabled
            // again.
            if (defaultApp == null || !me.getClassName().equals(defaultApp.activityInfo.name)) {
                this.packageManagerProvider.get().setComponentEnabledSetting(me,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
        // The state is re-read because the branch above may have disabled it again.
        int currentState = this.packageManagerProvider.get().getComponentEnabledSetting(me);
        // Only transitions are logged. For example, default to disabled logs not-verified and
        // disabled to enabled logs verified; an unchanged state logs nothing.
        if (currentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            previousState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            logEvent(MSiteTosEvents.applinkNotVerifiedEvent);
        } else if (currentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            previousState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            logEvent(MSiteTosEvents.applinkVerifiedEvent);
        }
    }

    private boolean shouldShowTos() {
        // Below API 23 the handler is never shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        boolean acceptedTos = this.preferencesProvider.get().getBoolean(
            "/oxygen/app_manager/ui/msitetos/accepted", false);
        if (acceptedTos) {
            // ToS accepted by user
            return false;
        }
        // Without acceptance, the required-terms flag decides, defaulting to false.
        return this.qeProvider.get().getBoolean(0, 0, MSiteTosParams.tosRequiredParam, false);
    }

    private void logEvent(EventType logEvent) {
        EventBuilder logger = this.analyticsProvider.get().log(
            logEvent);
        // The event is sent only when sampled.
        if (logger.isSampled()) {
            logger.log();
        }
    }

    @Override
    public void onMyPackageUpdated() {
        // Own-package updates and periodic runs repeat the same state check, without the
        // reset-hash step.
        updateComponentState();
    }

    @Override
    public void run() {
        updateComponentState();
    }

    @Override
    public String getName() {
        // The tag also serves as the periodic task name.
        return TAG;
    }


}
