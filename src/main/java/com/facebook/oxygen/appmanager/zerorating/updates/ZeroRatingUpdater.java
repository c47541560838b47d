package com.facebook.oxygen.appmanager.zerorating.updates;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.notifications.NotificationPaths;
import com.facebook.oxygen.appmanager.protocol.common.ZeroRatingRequest;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.zerorating.notification.PendingNotifications;
import com.facebook.oxygen.appmanager.zerorating.notification.ZeroRatingNotifier;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Provides high level methods for updating the set of packages which
 * have been rated free of charge while receiving over the air updates.
 */
public class ZeroRatingUpdater {

    private final Provider<ListeningExecutorService> executor;
    private final Provider<FeatureFlags> featureGates;
    private final Provider<PackageEnumerator> packageEnumerator;
    private final Provider<PackageManager> packageManager;
    private final Provider<ReleaseProtocolClient> protocolClient;
    private final Provider<SharedPreferences> preferences;
    final Provider<PendingNotifications> notifiedPackages;
    private final Provider<ConnectivityManager> connectivityManager;
    final Provider<ZeroRatingJobScheduler> jobScheduler;
    final Provider<ZeroRatingNotifier> zeroRatingRecorder;
    private InjectionContext injectionContext;

    /**
     * Key: the stub package to notify about. Value: packages whose non-stub install suppresses
     * that notification. ImmutableMap keeps insertion order, so the first key that qualifies is
     * notified first.
     */
    private final ImmutableMap<String, ImmutableSet<String>> companionPackages =
            ImmutableMap.of(
                "com.facebook.katana",
                ImmutableSet.of("com.facebook.lite"));

    public static final ZeroRatingUpdater create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new ZeroRatingUpdater(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ZeroRatingUpdater(InjectionContext injector) {
        executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext);
        featureGates = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
        packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
        packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
        protocolClient = InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injectionContext);
        preferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
        notifiedPackages = InjectorRegistry.getLazy(BindingIds.BindingKeys.PENDING_NOTIFICATIONS, injectionContext);
        connectivityManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, injectionContext);
        jobScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.ZERO_RATING_JOB_SCHEDULER, injectionContext);
        zeroRatingRecorder = InjectorRegistry.getLazy(BindingIds.BindingKeys.ZERO_RATING_NOTIFIER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    /**
     * Computes the set of packages which have been rated free of charge
     * while receiving over the air updates.
     *
     * @return list of package names.
     */
    public ListenableFuture<ImmutableList<String>> updatePackages() {
        ListenableFuture<ImmutableList<String>> installUpdatePackageList;

        if (isZeroRatingEnabled()) {
            SettableFuture<ImmutableList<String>> result = SettableFuture.create();
            installUpdatePackageList = result;
            Futures.addCallback(computeInstalledPackages(false),
                    new UpdateCallback(this, result), executor.get());
        } else {
            installUpdatePackageList = Futures.immediateFuture(ImmutableList.of());
        }

        // Schedule the wifi upsell notification if it is still due
        if (shouldShowWifiUpsell()) {
            // A pending job is not rescheduled here, because scheduling would replace its timing;
            // the job schedules its own successor when it finishes.
            if (!jobScheduler.get().hasPendingNotification()) {
                scheduleNotificationIfNeeded();
            }
        }
        return installUpdatePackageList;
    }

    /**
     * Computes the set of packages which are rated free of charge.
     *
     * @param installedPackages names of the packages to check
     * @return list of package names
     */
    private ListenableFuture<ImmutableList<String>> computeZeroRatedPackages(
            Iterable<String> installedPackages) {
        if (!isZeroRatingEnabled()) {
            return Futures.immediateFuture(ImmutableList.of());
        }

        List<PackageInfo> packages = new LinkedList<>();
        for (String key : installedPackages) {
            try {
                packages.add(packageManager.get().getPackageInfo(
                    key,
                    PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                //noop
            }
        }

        SettableFuture<ImmutableList<String>> result = SettableFuture.create();
        Futures.addCallback(
            resolvePackageNames(packages, /*bypassQueue*/ true),
            new SaveCallback(this, result),
            executor.get());
        return result;
    }

    // only shows the pending notification. Doesn't add packages to a pending list.
    private void showPendingNotification() {
        if (!featureGates.get().isEnabled("appmanager_wifi_install_show_notif")) {
            return;
        }

        boolean isMetered = connectivityManager.get().isActiveNetworkMetered();
        if (isMetered) {
            return;
        }

        // Show a "one off" notification. We will only show 1 pending notification at a time.
        List<String> pendingPackages = findPendingCompanionPackages();
        if (pendingPackages.isEmpty()) {
            return;
        }

        zeroRatingRecorder.get().notifyUpdatedPackages(
            ImmutableList.of(pendingPackages.get(0)));
        // Attempt to schedule one more notification as long as there's a pending package
        if (!findPendingCompanionPackages().isEmpty() && !jobScheduler.get().hasPendingNotification()) {
            jobScheduler.get().scheduleNotification();
        }
    }

    /**
     * Requests the zero rated packages among all installed packages.
     *
     * @param includeNotifed also include packages that are already pending.
     * @return list of package names.
     */
    private ListenableFuture<ImmutableList<String>> computeInstalledPackages(boolean includeNotifed) {
        // The whole call to resolvePackageNames runs inside the suppression scope, which
        // try-with-resources closes even when an exception is thrown.
        try (GuardedPackageManager.SuppressionScope sc = GuardedPackageManager.suppress()) {
            PackageManager pmUnsafe = packageManager.get();
            // get all the packages installed on this phone
            return resolvePackageNames(
                    pmUnsafe.getInstalledPackages(/*flags*/ 0),
                    includeNotifed);
        }
    }

    /**
     * Requests the zero rated packages among the eligible ones of the given packages.
     *
     * @param packages the set of packages to process.
     * @return list of package names.
     */
    private ListenableFuture<ImmutableList<String>>
    resolvePackageNames(
            Iterable<PackageInfo> packages, boolean bypassQueue) {
        // Packages with no signature hash are left out. An empty request returns an immediate
        // empty list and sends no request.
        List<String> packageNames = selectEligiblePackages(packages, bypassQueue);

        ZeroRatingRequest request = new ZeroRatingRequest();
        for (String packageName : packageNames) {
            String packageSignature = packageEnumerator.get().getSignatureHash(packageName);
            if (packageSignature != null) {
                request.addPackage(packageName, packageSignature);
            }
        }

        if (request.isEmpty()) {
            return Futures.immediateFuture(ImmutableList.of());
        }

        return protocolClient.get().requestZeroRatedPackages(request);
    }

    /**
     * Selects the set of packages for which the zero rating status should be populated.
     *
     * Packages that are not preloaded stubs, were already shown or are not enabled will be skipped.
     *
     * @param packages the initial set of packages.
     * @return the set of packages for which data should be requested.
     */
    List<String> selectEligiblePackages(
            Iterable<PackageInfo> packages, boolean bypassQueue) {
        List<String> packageNames = new LinkedList<>();
        Set<String> candidateSet = notifiedPackages.get().getPendingPackages();

        for (PackageInfo pInfo : packages) {
            final boolean shownZeroRate = preferences.get().getBoolean(
                NotificationPaths.zeroRateShownPath(pInfo.packageName), /*default*/ false);

            if (packageEnumerator.get().isPreloadedStub(pInfo.packageName)
                    && !shownZeroRate
                    && PendingNotifications.isPackageEnabled(pInfo)
                    && (!candidateSet.contains(pInfo.packageName) || bypassQueue)) {
                packageNames.add(pInfo.packageName);
            }
        }
        return packageNames;
    }

    /**
     * A key package that is not installed is skipped. The second flag read is the wifi upsell
     * shown path for the key. companionInstalled becomes true once any companion is not reported
     * as a preloaded stub.
     */
    List<String> findPendingCompanionPackages() {
        List<String> pendingPackages = new LinkedList<>();
        // The first element in the list will be the next notification to show
        for (String key : companionPackages.keySet()) {
            try {
                PackageInfo pInfo = packageManager.get().getPackageInfo(
                        key,
                        /*flags*/ 0);

                final boolean isZeroRateShown = preferences.get().getBoolean(
                        NotificationPaths.zeroRateShownPath(key), /*default*/ false);
                final boolean isZeroRateEnabled = preferences.get().getBoolean(
                    NotificationPaths.wifiUpsellsShownPath(key), /*default*/ false);
                boolean companionInstalled = false;
                for (String s : companionPackages.get(key)) {
                    companionInstalled |= !packageEnumerator.get().isPreloadedStub(s);
                }


                // If the companion app is installed, that is not a stub, then don't show any notifications
                if (packageEnumerator.get().isPreloadedStub(key)
                    && !isZeroRateShown
                    && !isZeroRateEnabled
                    && PendingNotifications.isPackageEnabled(pInfo)
                    && !companionInstalled) {
                    pendingPackages.add(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        return pendingPackages;
    }

    /**
     * Runs one update cycle and finishes the job when it is done.
     */
    public void runUpdate(final ZeroRatingNotificationJobService.JobFinisher jobFinisher) {
        final List<String> pendingPackages =
            notifiedPackages.get().getPendingPackages().asList();
        ListenableFuture<?> async;
        if (pendingPackages.isEmpty()) {
            async = Futures.immediateFuture(ImmutableList.of());
        } else {
            // Pop the first pending package and request its zero rating status.
            ImmutableList<String> packagesToAdd =
                ImmutableList.of(pendingPackages.get(0));
            notifiedPackages.get().removePendingPackages(packagesToAdd);
            async = computeZeroRatedPackages(ImmutableList.copyOf(packagesToAdd));
        }
        // Show the pending companion notification
        showPendingNotification();

        // Finish the job once the request has completed
        async.addListener(new FinishJobRunnable(this, jobFinisher), executor.get());
    }

    /**
     * Schedules if either zero-rated packages or companion packages are pending. It does not check
     * for an existing job, and scheduling replaces one.
     */
    public void scheduleNotificationIfNeeded() {
        // If there are no pending packages, don't schedule a notification
        if (notifiedPackages.get().getPendingPackages().isEmpty()
            && findPendingCompanionPackages().isEmpty()) {
            return;
        }
        jobScheduler.get().scheduleNotification();
    }

    /**
     * Both gates must be on.
     */
    private boolean isZeroRatingEnabled() {
        return
            featureGates.get().isEnabled("appmanager_zero_rating_install") &&
            featureGates.get().isEnabled("appmanager_zero_rating_install_show_notifs");
    }

    /**
     * Only the one hard-coded package is checked. Either shown flag stops the upsell.
     */
    private boolean shouldShowWifiUpsell() {
        final boolean isWifiShown = preferences.get().getBoolean(
                NotificationPaths.wifiUpsellsShownPath("com.facebook.katana"), /*default*/ false);
        final boolean isZeroRatingShown = preferences.get().getBoolean(
                NotificationPaths.zeroRateShownPath("com.facebook.katana"), /*default*/ false);
        return featureGates.get().isEnabled("appmanager_wifi_install_show_notif")
            && !isWifiShown
            && !isZeroRatingShown;
    }
}
