/*
 * Creates NotificationCompat builders that are bound to the right notification channel. On API 26
 * and later it asks the channel group manager for a channel id, a lookup that also creates the
 * channel and its group if they are missing, and passes that id to the builder. Below 26
 * notification channels do not exist, so the builder gets only the context. The manager and the
 * context both come from lazy providers, so neither is resolved until the first builder is made.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class NotificationBuilderFactory {
    private final Provider<NotificationChannelGroupManager> channelManager;
    private final Provider<Context> contextProvider;
    private InjectionContext injectionScope;

    public static final NotificationBuilderFactory getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new NotificationBuilderFactory(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public NotificationBuilderFactory(InjectionContext injector) {
        this.channelManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.notificationChannelGroupManager, this.injectionScope);
        this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.injectionScope);
        this.injectionScope = new InjectionContext(0, injector);
    }

    public NotificationCompat.Builder createBuilder(NotificationChannelType notificationChannelType, String packageName) {
        if (Build.VERSION.SDK_INT >= 26) {
            return new NotificationCompat.Builder(this.contextProvider.get(), this.channelManager.get().resolveChannelId(notificationChannelType, packageName));
        }
        return new NotificationCompat.Builder(this.contextProvider.get());
    }

    public NotificationCompat.Builder createBuilder(NotificationChannelType notificationChannelType) {
        // With no package, the channel is chosen from the type alone among the fixed groups, which
        // can end in the default channel.
        return createBuilder(notificationChannelType, null);
    }
}
