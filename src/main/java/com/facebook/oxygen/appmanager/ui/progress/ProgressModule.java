/*
 * Injection module holding only named constants for the binding keys this package uses. The names
 * do not always match the key names: downloadPolicyId maps to the progress store key and
 * pauseStatusId to the download wait policy key, matching how InstallProgressUpdater names those
 * providers.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class ProgressModule extends InjectionModule {
    public static final class Ids {
        public static final int progressTrackerId = BindingIds.BindingKeys.PROGRESS_TRACKER;
        public static final int downloadPolicyId = BindingIds.BindingKeys.PROGRESS_STORE;
        public static final int retryId = BindingIds.BindingKeys.RETRY;
        public static final int cancelId = BindingIds.BindingKeys.CANCEL;
        public static final int multiFileTrackerId = BindingIds.BindingKeys.MULTI_FILE_PROGRESS_TRACKER;
        public static final int settingsId = BindingIds.BindingKeys.SETTINGS;
        public static final int fileTrackerId = BindingIds.BindingKeys.FILE_PROGRESS_TRACKER;
        public static final int progressBarId = BindingIds.BindingKeys.PROGRESS_BAR;
        public static final int pauseStatusId = BindingIds.BindingKeys.DOWNLOAD_WAIT_POLICY;
        public static final int networkId = BindingIds.BindingKeys.NETWORK;
        public static final int wifiId = BindingIds.BindingKeys.WIFI;
    }
}
