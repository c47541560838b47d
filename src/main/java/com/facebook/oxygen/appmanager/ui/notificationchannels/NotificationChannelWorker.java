/*
 * Background job that rebuilds notification channels for a set of packages. enqueueRefresh queues
 * it with an empty intent. handleWork then walks the installed packages reported by the
 * first-party store and refreshes those it marks as first-party, followed by every preloaded app.
 * Each package name goes to the group manager's refreshChannels, which creates or deletes that
 * package's group, so a package on both lists is refreshed twice. The nested WorkerInfo subclass
 * exposes the worker through its injector provider under the same id string the worker reports.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

import java.util.Iterator;

public class NotificationChannelWorker extends JobWorker {
    private final Provider<NotificationChannelGroupManager> channelManagerProvider;
    private final Provider<FirstPartyAppStore> firstPartyProvider;
    private InjectionContext injectionScope;
    private final Provider<PreloadedAppManager> preloadedAppsProvider;

    public static final Provider getProvider(InjectionContext injector) {
        // Looks up the worker binding in the given injector; the nested WorkerInfo obtains workers
        // through this provider rather than by constructing them.
        return InjectorRegistry.getProvider(NotificationChannelBindingIds.BindingIds.notificationChannelWorker, injector, (Object) null);
    }

    public static final NotificationChannelWorker getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            // The context obtained from the injector is handed to the JobWorker base class.
            return new NotificationChannelWorker(injector, ContextProviders.getActivityContext(injector));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public NotificationChannelWorker(InjectionContext injector, Context context) {
        super(context);
        this.channelManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.notificationChannelGroupManager, this.injectionScope);
        this.firstPartyProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.firstPartyAppStore, this.injectionScope);
        this.preloadedAppsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.preloadedAppManager, this.injectionScope);
        this.injectionScope = new InjectionContext(0, injector);
    }

    public static class NotificationChannelWorkerProvider extends WorkerInfo {
        public static final NotificationChannelWorkerProvider getInstance(InjectionContext injector, Object obj) {
            return new NotificationChannelWorkerProvider(NotificationChannelWorker.getProvider(injector));
        }

        public NotificationChannelWorkerProvider(Provider<NotificationChannelWorker> provider) {
            super(provider);
        }

        @Override
        public String getWorkerId() {
            // Same string as the worker's own getWorkerId, which ties this info entry to that
            // worker.
            return "appmanager.ui.notificationchannels.NotificationChannelWorker";
        }
    }

    @TargetApi(26)
    void enqueueRefresh() {
        // The intent carries nothing, because handleWork ignores it and always refreshes the full
        // set.
        enqueue(new Intent());
    }

    @Override
    protected void handleWork(Intent intent) {
        Iterator<PackageInfo> it = this.firstPartyProvider.get().getInstalledPackages().iterator();
        while (it.hasNext()) {
            PackageInfo next = it.next();
            // The installed list is checked again with isFirstPartyPackage, so only packages that
            // pass are refreshed.
            if (this.firstPartyProvider.get().isFirstPartyPackage(next.packageName)) {
                this.channelManagerProvider.get().refreshChannels(next.packageName);
            }
        }
        // Preloaded apps are refreshed without a first-party check; refreshChannels still deletes
        // the group of any preloaded app it finds neither first-party nor versioned.
        Iterator<PreloadedApp> it2 = this.preloadedAppsProvider.get().getPreloadedApps().values().iterator();
        while (it2.hasNext()) {
            this.channelManagerProvider.get().refreshChannels(it2.next().packageName);
        }
    }

    @Override
    protected String getWorkerId() {
        return "appmanager.ui.notificationchannels.NotificationChannelWorker";
    }
}
