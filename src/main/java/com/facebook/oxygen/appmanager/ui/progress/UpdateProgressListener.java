package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

/**
 * Defines a method which is to be called when progress for any of the download/install related
 * activity has changed.
 */
public interface UpdateProgressListener {
    /**
     * Progress may be absent, and implementations must handle an update that has no download
     * progress.
     */
    void update(UpdateInfo info, Optional<DownloadProgress> progress);
}
