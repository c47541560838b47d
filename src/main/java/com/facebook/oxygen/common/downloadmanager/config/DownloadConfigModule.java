package com.facebook.oxygen.common.downloadmanager.config;

import com.facebook.inject.InjectionModule;

/** A module that provides the {@link DownloadPolicy}. */
public class DownloadConfigModule extends InjectionModule {
    /**
     * Key for looking up the DownloadPolicy through the injector.
     */
    public static final class BindingIds {
        public static final int downloadPolicyId =
            com.facebook.bindings.BindingIds.BindingKeys.DOWNLOAD_POLICY;
    }
}
