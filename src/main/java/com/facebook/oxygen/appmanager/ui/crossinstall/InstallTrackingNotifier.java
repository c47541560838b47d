/*
 * Starts the foreground notification service that tracks an install by update id, after
 * CrossInstallUpdateCallback receives an UpdateInfo. startUpdateTracking looks up the package
 * among the preloaded apps from PreloadedAppManager. It puts the app's package name, display name
 * and icons, together with the update id, into a "track_update" intent marked as the stub flow.
 * The service is started through InstallNotificationService.startForegroundServiceSafely, which
 * also receives the error logger. Only packages known as preloaded apps can be tracked.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.notification.NotificationFlowType;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Preconditions;

public class InstallTrackingNotifier {
    private final Provider<Context> context;
    private final Provider<PreloadedAppManager> preloadedAppsProvider;
    private final Provider<ErrorLogger> errorReporter;
    private InjectionContext injectionContext;

    public static final InstallTrackingNotifier create(InjectionContext injector, Object injectingFrom) {
        try {
            InjectorRegistry.enterScope(injector);
            return new InstallTrackingNotifier(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    InstallTrackingNotifier(InjectionContext injector) {
        context = InjectorRegistry.getProvider(BindingKeys.CONTEXT, injectionContext);
        preloadedAppsProvider = InjectorRegistry.getProvider(BindingKeys.PRELOADED_APP_MANAGER);
        errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    public void startUpdateTracking(long updateId, String packageName) {
        // Throws NullPointerException for a package that is not a preloaded app, before any intent
        // is built, on the callback's thread.
        PreloadedApp app = Preconditions.checkNotNull(preloadedAppsProvider.get().getPreloadedApp(packageName));

        Intent trackingIntent = new Intent(
          context.get(), InstallNotificationService.class);
        trackingIntent.setAction("track_update");
        trackingIntent.putExtra("package_name", app.packageName);
        // The name is resolved to text here from its resource id, while the icons are passed as
        // resource ids.
        trackingIntent.putExtra("app_name", context.get().getString(app.nameResId));
        trackingIntent.putExtra("app_icon", app.iconResId);
        trackingIntent.putExtra("notif_icon", app.smallIconResId);
        trackingIntent.putExtra("update_id", updateId);
        trackingIntent.putExtra("flow_type", NotificationFlowType.STUB_FLOW);

        InstallNotificationService.startForegroundServiceSafely(context.get(), trackingIntent, errorReporter.get());
    }
}
