/*
 * Local aliases for the injector binding keys of this package's components, each copied from the
 * shared binding key table so that code here can reach them through one nested class.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import com.facebook.inject.InjectionModule;

public abstract class NotificationChannelBindingIds extends InjectionModule {

    public static final class BindingIds {
        /**
         * Each constant holds the same value as the shared key of the same name, so the two can be
         * used interchangeably.
         */
        public static final int notificationBuilderFactory = com.facebook.bindings.BindingIds.BindingKeys.notificationBuilderFactory;
        public static final int notificationChannelGroupManager = com.facebook.bindings.BindingIds.BindingKeys.notificationChannelGroupManager;
        public static final int notificationChannelInitializer = com.facebook.bindings.BindingIds.BindingKeys.notificationChannelInitializer;
        public static final int packageChannelListener = com.facebook.bindings.BindingIds.BindingKeys.packageChannelListener;
        public static final int notificationChannelWorker = com.facebook.bindings.BindingIds.BindingKeys.notificationChannelWorker;
        public static final int notificationChannelWorkerInfo = com.facebook.bindings.BindingIds.BindingKeys.notificationChannelWorkerInfo;
    }
}
