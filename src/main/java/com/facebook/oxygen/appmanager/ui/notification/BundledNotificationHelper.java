/*
 * Picks a launch intent and an icon for a set of package keys and builds the NotificationKey for a
 * group. findLaunchIntent tags the intent it returns with a package_key extra. getBundledIcon
 * reads that extra back to load the same package's icon first, then falls back to the other keys.
 * Icons come from PackageManager and are turned into bitmaps by AppIconProvider. createGroup
 * chooses between one fixed com.oculus group and a generic grouping key.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.util.AppIconProvider;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Optional;

import java.util.Set;

/** Helper class to create an intent, load icon, and unique id for the given notification group. */
public class BundledNotificationHelper {

    private final Provider<AppIconProvider> bitmapProvider;
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<LauncherIntentProvider> launchIntentProvider;
    private final Provider<ErrorLogger> errorReporterProvider;
    private InjectionContext injectionContext;

    public BundledNotificationHelper(InjectionContext input) {
        // The injection context is created before any provider is requested from it.
        this.injectionContext = new InjectionContext(0, input);
        this.bitmapProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_ICON_PROVIDER_ID, this.injectionContext);
        this.packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
        this.launchIntentProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.launchIntentKey, this.injectionContext);
        this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
    }

    /** Try to find the launch intent from a list of package keys */
    public Intent findLaunchIntent(Set<String> packageKeys) {
        // Scans in the set's iteration order and returns the first key that resolves; returns null
        // when none resolve or the set is empty.
        for (String packageKey : packageKeys) {
            Optional<Intent> launchIntentOptional =
                    launchIntentProvider.get().resolveLauncherIntent(packageKey);
            if (launchIntentOptional.isPresent()) {
                // Records which key produced the intent; getBundledIcon relies on this extra.
                launchIntentOptional.get().putExtra("package_key", packageKey);
                return launchIntentOptional.get();
            }
        }
        return null;
    }

    public Bitmap getBundledIcon(Set<String> packageKeys) {
        Intent currentLaunchIntent = findLaunchIntent(packageKeys);
        if (currentLaunchIntent != null) {
            Bitmap icon = getAppIcon(currentLaunchIntent.getStringExtra("package_key"));
            if (icon != null) {
                return icon;
            }
        }

        // Fall back to the first package with a loadable icon.
        for (String packageKey : packageKeys) {
            // The launchable package is tried again here along with the rest. For keys {a, b}
            // where only b resolves a launch intent but has no icon, a's icon is returned if it
            // has one.
            Bitmap icon = getAppIcon(packageKey);
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    public Bitmap getAppIcon(String packageKey) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 requests basic PackageInfo, whose applicationInfo is used below to load the
            // icon.
            packageInfo = packageManagerProvider.get().getPackageInfo(packageKey, /* flags */ 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is logged as an error and yields null, so getBundledIcon moves on
            // to the next key.
            errorReporterProvider
                    .get()
                    .logError(
                            "BundledNotificationHelper",
                            "Can't find package info for the following package: " + packageKey,
                            e);
            return null;
        }

        Drawable appIcon = packageManagerProvider.get().getApplicationIcon(packageInfo.applicationInfo);
        // A null drawable yields null rather than being passed to the bitmap converter.
        if (appIcon == null) {
            return null;
        }
        return bitmapProvider.get().fromDrawable(appIcon);
    }

    /** Returns the package name prefixed with "package:". */
    public String getPackageKey(String packageName) {
        // For example, com.example.app becomes package:com.example.app.
        return "package:" + packageName;
    }

    /**
     * Factory method to create a notification key for the given packageKey.
     *
     * @param packageKey Package name associated with a notification
     * @return Notification key object.
     */
    public NotificationKey createGroup(NotificationGroupType type, String packageKey) {

        // Any key starting with com.oculus, such as com.oculus.browser, gets the same fixed group
        // with the Oculus title and the UPDATE_INSTALLED channel.
        if (packageKey.startsWith("com.oculus")) {
            return new NotificationKey(
                    type,
                    "com.oculus",
                    NotificationChannelType.UPDATE_INSTALLED,
                    R.string.appmanager_notif_oculus_bundled_title,
                    true,
                    true,
                    true);
        }

        // Other packages get the GROUPING channel with the app name as title; the last flag is
        // true only on API 24 (N) and later.
        return new NotificationKey(
                type,
                null,
                NotificationChannelType.GROUPING,
                R.string.appmanager_app_name,
                false,
                false,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    public static final BundledNotificationHelper getInstance(
            InjectionContext injector, Object avoidNullInstance) {
        try {
            InjectorRegistry.enterScope(injector);
            return new BundledNotificationHelper(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
