/*
 * Supplies Android system services to a dependency-injection graph. Each provide* method ignores
 * its extra argument, takes the Context of the injector's current scope from ContextProviders, and
 * passes it to a package-private *From helper. That helper calls Context.getSystemService or the
 * matching getter. Each get* method instead fetches an instance already bound in InjectorRegistry
 * under an id from BindingIds and casts it. Two providers chain through these lookups: the
 * PackageManager provider needs the bound PackageAccessListener, and the NetworkInfo provider
 * reads the bound ConnectivityManager. Most helpers pass along whatever getSystemService returns,
 * including null.
 */
package com.facebook.oxygen.common.system;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;

import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager.PackageAccessListener;
import com.facebook.oxygen.common.packageguard.PackageManagerProvider;
import com.facebook.inject.InjectorRegistry;

import javax.annotation.Nullable;

/**
 * Module containing an abstraction layer on top of the callers to frequently accessed Android
 * SystemServices.
 */
public class SystemServiceModule extends InjectionModule {

    /**
     * The extra argument is not read; the JobScheduler comes from the scoped context.
     */
    public static final JobScheduler provideJobScheduler(InjectionContext injector, Object extra) {
        return jobSchedulerFrom(ContextProviders.getContextFromScope(injector));
    }

    /**
     * Fetches the instance registered under BindingIds.PACKAGE_MANAGER with null as the third
     * argument. The cast throws ClassCastException if that binding holds another type.
     */
    public static final PackageManager getPackageManager(InjectionContext injector) {
        return (PackageManager) InjectorRegistry.getInstance(BindingIds.PACKAGE_MANAGER, injector, null);
    }

    /**
     * Uses the scoped context, whatever its kind, even though the helper's parameter is named
     * applicationContext.
     */
    public static final AlarmManager provideAlarmManager(InjectionContext injector, Object extra) {
        return alarmManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    /**
     * Lookup by CONNECTIVITY_MANAGER; provideNetworkInfo depends on this binding.
     */
    public static final ConnectivityManager getConnectivityManager(InjectionContext injector) {
        return (ConnectivityManager) InjectorRegistry.getInstance(BindingIds.CONNECTIVITY_MANAGER, injector, null);
    }

    /**
     * Resolves the PackageAccessListener binding first, then hands it with the scoped context to
     * PackageManagerProvider. The result is therefore a guarded PackageManager rather than
     * Context.getPackageManager().
     */
    public static final PackageManager providePackageManager(InjectionContext injector, Object extra) {
        return packageManagerFrom(ContextProviders.getContextFromScope(injector), getPackageAccessListener(injector));
    }

    /**
     * Lookup by PACKAGE_ACCESS_LISTENER; providePackageManager calls this on every invocation.
     */
    public static final PackageAccessListener getPackageAccessListener(InjectionContext injector) {
        return (PackageAccessListener) InjectorRegistry.getInstance(BindingIds.PACKAGE_ACCESS_LISTENER, injector, null);
    }

    /**
     * Lookup by CONTENT_RESOLVER, with the same cast rule as the other get* methods.
     */
    public static final ContentResolver getContentResolver(InjectionContext injector) {
        return (ContentResolver) InjectorRegistry.getInstance(BindingIds.CONTENT_RESOLVER, injector, null);
    }

    /**
     * Unlike the other providers, this path can yield null on an exception inside
     * connectivityManagerFrom.
     */
    public static final ConnectivityManager provideConnectivityManager(InjectionContext injector, Object extra) {
        return connectivityManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final NotificationManager provideNotificationManager(InjectionContext injector, Object extra) {
        return notificationManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final LayoutInflater provideLayoutInflater(InjectionContext injector, Object extra) {
        return layoutInflaterFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final DownloadManager provideDownloadManager(InjectionContext injector, Object extra) {
        return downloadManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final TelephonyManager provideTelephonyManager(InjectionContext injector, Object extra) {
        return telephonyManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    /**
     * Each call to this method reads the network that is active at that moment from the bound
     * ConnectivityManager. The result is null when the manager is null or when no network is
     * active.
     */
    public static final NetworkInfo provideNetworkInfo(InjectionContext injector, Object extra) {
        return activeNetworkInfo(getConnectivityManager(injector));
    }

    public static final PowerManager providePowerManager(InjectionContext injector, Object extra) {
        return powerManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    /**
     * The ContentResolver comes from Context.getContentResolver rather than from getSystemService.
     */
    public static final ContentResolver provideContentResolver(InjectionContext injector, Object extra) {
        return contentResolverFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final WifiManager provideWifiManager(InjectionContext injector, Object extra) {
        return wifiManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    public static final ActivityManager provideActivityManager(InjectionContext injector, Object extra) {
        return activityManagerFrom(ContextProviders.getContextFromScope(injector));
    }

    static LayoutInflater layoutInflaterFrom(Context activityContext) {
        // A null from getSystemService passes through the cast unchanged; the cast itself fails
        // only on a wrong type.
        return (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static ActivityManager activityManagerFrom(Context activityContext) {
        return (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    static PowerManager powerManagerFrom(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    static AlarmManager alarmManagerFrom(Context applicationContext) {
        return (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
    }

    static NotificationManager notificationManagerFrom(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ConnectivityManager connectivityManagerFrom(Context context) {
        try {
            // This is the only helper that catches exceptions. Any Exception from getSystemService
            // becomes null, which activeNetworkInfo then maps to a null NetworkInfo.
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    static NetworkInfo activeNetworkInfo(@Nullable ConnectivityManager connectivityManager) {
        // The null check lets a failed connectivity lookup give a null NetworkInfo instead of a
        // NullPointerException.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    static WifiManager wifiManagerFrom(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static TelephonyManager telephonyManagerFrom(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Returns a reference to a SystemService */
    static DownloadManager downloadManagerFrom(Context context) {
        // Returns null if the service is unavailable, because the cast keeps a null result.
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Returns package manager instance for the given context and package access listener. */
    static PackageManager packageManagerFrom(
            Context context, PackageAccessListener packageAccessListener) {
        // All guarding is done by PackageManagerProvider; this helper only forwards both
        // arguments.
        return PackageManagerProvider.getGuardedPackageManager(context, packageAccessListener);
    }

    static ContentResolver contentResolverFrom(Context activityContext) {
        return activityContext.getContentResolver();
    }

    static JobScheduler jobSchedulerFrom(Context activityContext) {
        // The JobScheduler comes from whichever context is passed in, despite the parameter name.
        return (JobScheduler) activityContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Binding ids used by this module, mirrored from the global binding registry. */
    public static final class BindingIds {
        /**
         * Each constant copies the same-named or same-numbered key from the global BindingKeys
         * table, so the ids always match that registry. The four descriptive names are the ids
         * that the get* methods above look up.
         */
        public static final int BINDING_1 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_1;
        public static final int BINDING_2 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_2;
        public static final int BINDING_3 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_3;
        public static final int BINDING_4 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_4;
        public static final int BINDING_5 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_5;
        public static final int BINDING_6 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_6;
        /**
         * Id read by getPackageAccessListener.
         */
        public static final int PACKAGE_ACCESS_LISTENER = com.facebook.bindings.BindingIds.BindingKeys.PACKAGE_ACCESS_LISTENER;
        /**
         * Id read by getConnectivityManager.
         */
        public static final int CONNECTIVITY_MANAGER = com.facebook.bindings.BindingIds.BindingKeys.CONNECTIVITY_MANAGER;
        public static final int BINDING_9 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_9;
        public static final int BINDING_10 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_10;
        public static final int BINDING_11 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_11;
        public static final int BINDING_12 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_12;
        public static final int BINDING_13 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_13;
        /**
         * Id read by getContentResolver.
         */
        public static final int CONTENT_RESOLVER = com.facebook.bindings.BindingIds.BindingKeys.CONTENT_RESOLVER;
        public static final int BINDING_15 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_15;
        public static final int BINDING_16 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_16;
        public static final int BINDING_17 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_17;
        public static final int BINDING_18 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_18;
        public static final int BINDING_19 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_19;
        public static final int BINDING_20 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_20;
        /**
         * Id read by getPackageManager.
         */
        public static final int PACKAGE_MANAGER = com.facebook.bindings.BindingIds.BindingKeys.PACKAGE_MANAGER;
        public static final int BINDING_22 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_22;
        public static final int BINDING_23 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_23;
        public static final int BINDING_24 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_24;
        public static final int BINDING_25 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_25;
        public static final int BINDING_26 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_26;
        public static final int BINDING_27 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_27;
        public static final int BINDING_28 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_28;
        public static final int BINDING_29 = com.facebook.bindings.BindingIds.BindingKeys.SERVICE_BINDING_29;
    }

}
