/*
 * Low-priority startup task that queues a background refresh of notification channels on API 26
 * and later, the versions that have channels; on older versions it does nothing. The worker is
 * fetched lazily, so it is resolved only when the task runs on a supported version.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

public class NotificationChannelInitializer implements LowPriorityInitializer {
    private InjectionContext injectionScope;
    private final Provider<NotificationChannelWorker> workerProvider;

    public static final NotificationChannelInitializer getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new NotificationChannelInitializer(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public NotificationChannelInitializer(InjectionContext injector) {
        this.workerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.notificationChannelWorker, this.injectionScope);
        this.injectionScope = new InjectionContext(0, injector);
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // Only a job is queued here; the refresh itself runs later in the worker's handleWork.
        this.workerProvider.get().enqueueRefresh();
    }
}
