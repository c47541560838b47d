/*
 * Finds the newest release of a package from the release server and hands it to the update service
 * to install, then follows the outcome. install queues a CrossInstallTask on the background
 * executor, and the task calls doInstall. doInstall builds a stub-install release query and
 * fetches the releases. It keeps those whose package name matches and picks the highest version
 * code with VersionCodeComparator. If no release is found, an install-failed notification is
 * shown. Otherwise the release is installed under the user-initiated policy, and
 * CrossInstallUpdateCallback receives the result on the same executor. The notifier, error logger
 * and network exception providers are package-visible, so the task and the callback share them.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.ui.notification.UpdateNotifier;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class CrossInstaller {
    private final Provider<ReleaseFilterFactory> updateManager;
    private final Provider<CompressionRegistry> decompressor;
    private final Provider<ReleaseProtocolClient> protocolClient;
    private final Provider<UpdateServiceClient> updateCoordinator;
    final Provider<InstallTrackingNotifier> installNotifier;
    final Provider<UpdateNotifier> updateNotifier;
    final Provider<ErrorLogger> errorReporter;
    final Provider<NetworkExceptionManager> networkExceptionManager;
    private final Provider<ListeningExecutorService> backgroundExecutor;
    private InjectionContext injectionContext;

    /**
     * The injector scope is entered only for the constructor and always exited in finally, even if
     * construction throws.
     */
    public static final CrossInstaller create(InjectionContext injector, Object injectingFrom) {
        try {
            InjectorRegistry.enterScope(injector);
            return new CrossInstaller(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    CrossInstaller(InjectionContext injector) {
        backgroundExecutor = InjectorRegistry.getProvider(BindingKeys.BACKGROUND_EXECUTOR, injectionContext);
        updateManager = InjectorRegistry.getProvider(BindingKeys.RELEASE_FILTER_FACTORY_ID, injectionContext);
        decompressor = InjectorRegistry.getProvider(BindingKeys.DECOMPRESSOR_ID, injectionContext);
        protocolClient = InjectorRegistry.getProvider(BindingKeys.RELEASE_PROTOCOL_CLIENT, injectionContext);
        updateCoordinator = InjectorRegistry.getProvider(BindingKeys.UPDATE_MANAGER_ID);
        installNotifier = InjectorRegistry.getProvider(BindingKeys.INSTALL_TRACKING_NOTIFIER_ID, injectionContext);
        updateNotifier = InjectorRegistry.getProvider(BindingKeys.UPDATE_NOTIFIER_ID);
        errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionContext);
        networkExceptionManager = InjectorRegistry.getProvider(BindingKeys.NETWORK_EXCEPTION_MANAGER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    /**
     * Install a specific package.
     * @param userRequested If user (explicitly) requested install.
     * @param packageName App package name.
     */
    public void install(boolean userRequested, String packageName) {
        // Returns immediately; failures surface only as notifications and log entries from the
        // task and the callback.
        backgroundExecutor.get().execute(new CrossInstallTask(this, userRequested, packageName));
    }

    /**
     * Do the actual installing of the package.
     * @param userRequested If the user requested this update.
     * @param packageName Name of package to install.
     */
    final void doInstall(boolean userRequested, String packageName) throws IOException, JSONException {
        // Runs on the background thread and blocks it on the network fetch; IOException and
        // JSONException propagate to CrossInstallTask, which handles them.
        Optional<ReleaseInfo> releaseInfo = findReleaseInfo(packageName);
        if (!releaseInfo.isPresent()) {
            updateNotifier.get()
              .showInstallFailedNotification(packageName);
            errorReporter.get().logWarning("CrossInstaller", "no release info");
            return;
        }

        // The update is always marked user-visible; userRequested only records whether the user
        // asked for it.
        final UpdateInfo.UpdateInfoSnapshot snapshot = UpdateInfo.newBuilder()
                .setUserRequested(userRequested)
                .setUserVisible(true)
                .build();

        // installRelease returns a future whose result or failure is delivered to
        // CrossInstallUpdateCallback on the background executor, together with the package name
        // for notifications.
        Futures.addCallback(
            updateCoordinator.get().installRelease(
                releaseInfo.get(),
                UpdateInfoContract.Policy.USER_INITIATED,
                snapshot),
            new CrossInstallUpdateCallback(this, packageName),
            backgroundExecutor.get());
    }


    private Optional<ReleaseInfo> findReleaseInfo(String packageName) throws IOException, JSONException {
        ReleaseQuery query = buildReleaseQuery(packageName);
        List<ReleaseInfo> releases = protocolClient.get().fetchReleases(query);
        return selectLatestRelease(releases, packageName);
    }

    private ReleaseQuery buildReleaseQuery(String packageName) {
        // The filter comes from ReleaseFilterFactory for this package, and the compressions list
        // carries the algorithms CompressionRegistry reports as supported.
        ReleaseFilter fileterForPackage = updateManager.get().getFilterForPackage(packageName);
        return ReleaseQuery.newBuilder()
            .setFlow(ProtocolConstants.ReleaseQueryFlow.STUB_INSTALL)
            .setCompressions(decompressor.get().getSupportedAlgorithms())
            .setFilter(fileterForPackage)
            .build();
    }

    private Optional<ReleaseInfo> selectLatestRelease(List<ReleaseInfo> releases, String packageName) {
        // With no matching entries the second empty check would also return absent; this one just
        // returns early for an empty list.
        if (releases.isEmpty()) {
            return Optional.absent();
        }
        final List<ReleaseInfo> filteredReleases = new ArrayList<>();
        // Only releases for the requested package are kept: for releases A v10, B v30 and A v12
        // with packageName A, the filtered list is v10 and v12, and the max below picks v12.
        for (ReleaseInfo releaseInfo : releases) {
            if (releaseInfo.packageName.equals(packageName)) {
                filteredReleases.add(releaseInfo);
            }
        }
        if (filteredReleases.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(Collections.max(filteredReleases, new VersionCodeComparator(this)));
    }

}
