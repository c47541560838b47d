/*
 * Turns an update's state and optional download progress into what the progress screen shows, all
 * through InstallProgressDisplayHelper. update delegates to updateDisplay, which picks a mode and
 * status text from the state; only the downloading states with progress present continue into
 * updateDownloadProgress. That method sets status text from the download status and pause reason,
 * switches title, subtitle and network-settings views by whether a network is active, shows
 * download details by status and per-package setting, and finally moves the bar. The context, wait
 * policy, progress store and connectivity manager are lazy providers, resolved on each get call
 * inside these methods.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Optional;

/**
 * Common logic used to update views based on download/install progress update.
 */
public class InstallProgressUpdater implements UpdateProgressListener{

    private final Provider<Context> context;
    /**
     * Wait policy that decides, from the metered permission and the current progress, whether the
     * pause status and subtitle views are shown.
     */
    private final Provider<DownloadWaitPolicy> pauseStatusPolicy;
    /**
     * Progress store whose per-package isEnabledFor check gates the download-details view.
     */
    private final Provider<ProgressStore> downloadPolicy;
    private final InstallProgressDisplayHelper helper;
    private final Provider<ConnectivityManager> connectivityManager;
    private InjectionContext scope;

    public InstallProgressUpdater(
            InjectionContext injectionContext,
            InstallProgressDisplayHelper helper) {
        this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.pauseStatusPolicy = InjectorRegistry.getLazy(BindingIds.BindingKeys.DOWNLOAD_WAIT_POLICY, this.scope);
        this.downloadPolicy = InjectorRegistry.getLazy(BindingIds.BindingKeys.PROGRESS_STORE, this.scope);
        this.connectivityManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
        this.helper = helper;
    }

    @Override
    public void update(UpdateInfo info, Optional<DownloadProgress> progress) {
        updateDisplay(info, progress);
    }

    /**
     * Updates display of layout view based on update info and downloadProgress that might be present
     */
    private void updateDisplay(UpdateInfo info, Optional<DownloadProgress> progress) {
        UpdateInfoContract.UpdateState state = info.getState();

        // A prefetched local APK takes precedence over every state, so such an update always shows
        // the installing mode with the local setup text.
        if (info.getSnapshot().getPrefetchedApkUri() != null) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.INSTALLING);
            this.helper.setStatusText(this.context.get().getString(
                    R.string.appmanager_localapk_setup_text));
        } else if (state == UpdateInfoContract.UpdateState.QUEUED_DOWNLOAD) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.DOWNLOADING);
            this.helper.setStatusText(this.context.get().getString(
                    R.string.appmanager_install_progress_queued_download));
        } else if (state == UpdateInfoContract.UpdateState.DOWNLOADING ||
                state == UpdateInfoContract.UpdateState.POST_DOWNLOAD_PROCESSING) {
            // The title set here is overwritten by updateDownloadProgress when progress is
            // present, since that method sets the title in both network branches.
            this.helper.setMode(InstallProgressDisplayHelper.Mode.DOWNLOADING);
            this.helper.setTitleText(this.context.get().getString(R.string.appmanager_install_progress_downloading));
            // Without progress the bar, status text and detail views keep whatever they last
            // showed.
            if (progress.isPresent()) {
                updateDownloadProgress(info, progress.get());
            }
        } else if (state == UpdateInfoContract.UpdateState.VERIFYING) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.INSTALLING);
            this.helper.setStatusText(this.context.get().getString(R.string.appmanager_install_progress_verifying));
        } else if (state == UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.INSTALLING);
            this.helper.setStatusText(this.context.get().getString(R.string.appmanager_install_progress_queued_install));
        } else if (state == UpdateInfoContract.UpdateState.INSTALLING) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.INSTALLING);
            this.helper.setStatusText(this.context.get().getString(R.string.appmanager_install_progress_installing));
        } else if (info.isFinal()) {
            this.helper.setMode(InstallProgressDisplayHelper.Mode.COMPLETED);
            this.helper.setStatusText((String) null);
        } else {
            this.helper.setStatusText((String)null);
            this.helper.setProgress(0);
        }
    }

    private void updateDownloadProgress(UpdateInfo info, DownloadProgress downloadProgress) {
        long totalBytes = downloadProgress.getTotalBytes();
        long currentBytes = downloadProgress.getCurrentBytes();

        // A tracker that has not reported a size yet gives zero or less, so the snapshot's release
        // file size is asked for with that value as the argument; for example a total of 0
        // resolved to 40,000,000 with 10,000,000 downloaded yields 25 percent.
        if (totalBytes <= 0) {
            totalBytes = info.getSnapshot().getReleaseFileSize(totalBytes);
        }

        // Computed before the status switch but applied only at the end, after the visibility
        // changes.
        long percent = computePercent(totalBytes, currentBytes);

        switch (DownloadStatus.fromInt(downloadProgress.getStatus())) {
            case STATUS_PENDING:
                this.helper.setStatusText(this.context.get().getString(
                        R.string.appmanager_install_progress_downloading_pending));
                break;

            // Only a running download shows byte counts; every other status shows a text line
            // instead.
            case STATUS_RUNNING:
                this.helper.setDownloadedBytes(currentBytes, totalBytes);
                break;

            case STATUS_SUCCESSFUL:
                this.helper.setStatusText(this.context.get().getString(
                        R.string.appmanager_install_progress_download_complete));
                break;

            case STATUS_FAILED:
                this.helper.setStatusText(this.context.get().getString(
                        R.string.appmanager_install_progress_download_failed));
                break;

            case STATUS_PAUSED:
                switch (DownloadReason.fromInt(downloadProgress.getReason())) {
                    case PAUSED_WAITING_FOR_NETWORK:
                        // When the update may use metered data a plain waiting-for-network message
                        // is shown, otherwise the Wi-Fi specific one.
                        if (info.getSnapshot().getDownloadAllowMetered()) {
                            this.helper.setStatusText(this.context.get().getString(
                                    R.string.appmanager_install_progress_downloading_waiting_network));
                        } else {
                            this.helper.setStatusText(this.context.get().getString(
                                    R.string.appmanager_install_progress_downloading_waiting_network_wifi));
                        }
                        break;

                    // Queued for Wi-Fi reuses the pending text instead of a paused message.
                    case PAUSED_QUEUED_FOR_WIFI:
                        this.helper.setStatusText(this.context.get().getString(
                                R.string.appmanager_install_progress_downloading_pending));
                        break;

                    case PAUSED_WAITING_TO_RETRY:
                        this.helper.setStatusText(this.context.get().getString(
                                R.string.appmanager_install_progress_downloading_waiting_retry));
                        break;

                    default:
                        this.helper.setStatusText(this.context.get().getString(
                                R.string.appmanager_install_progress_downloading_paused));
                        break;
                }
                break;

            // Unknown statuses fall back to the pending text.
            default:
                this.helper.setStatusText(this.context.get().getString(
                        R.string.appmanager_install_progress_downloading_pending));
                break;
        }

        // No active network replaces whatever the status switch showed with the no-connection
        // title and subtitle and exposes the network settings control; the pause status is hidden
        // because it does not apply here.
        if (this.connectivityManager.get().getActiveNetworkInfo() == null) {
            this.helper.setPauseStatusVisibility(View.GONE);

            this.helper.setNetworkSettingsVisibility(View.VISIBLE);
            this.helper.setTitleText(this.context.get().getString(
                    R.string.update_no_network_connection_title_text));

            this.helper.setSubtitleText(this.context.get().getString(
                    R.string.update_no_network_connection_subtitle_text));

            this.helper.setSubtitleVisibility(View.VISIBLE);
        } else {

            this.helper.setNetworkSettingsVisibility(View.GONE);
            this.helper.setTitleText(this.context.get().getString(
                    R.string.update_title_text));

            // With a network present, the pause status and subtitle are shown or hidden together,
            // following the wait policy's answer for this download.
            if (this.pauseStatusPolicy.get().shouldDeferDownload(
                    info.getSnapshot().getDownloadAllowMetered(), downloadProgress)) {
                this.helper.setPauseStatusVisibility(View.VISIBLE);
                this.helper.setSubtitleVisibility(View.VISIBLE);
            } else {
                this.helper.setPauseStatusVisibility(View.GONE);
                this.helper.setSubtitleVisibility(View.GONE);
            }
        }


        // Re-read from the progress object, so this can differ from the value the switch used if
        // an update landed in between.
        DownloadStatus status = DownloadStatus.fromInt(downloadProgress.getStatus());

        // Details show only for a running or finished download, and only when the progress store
        // is enabled for this package.
        if ((DownloadStatus.STATUS_RUNNING.equals(status) ||
                DownloadStatus.STATUS_SUCCESSFUL.equals(status)) &&
                this.downloadPolicy.get().isEnabledFor(info.getPackageName())) {
            this.helper.setDownloadDetailsVisibility(View.VISIBLE);
        } else {
            this.helper.setDownloadDetailsVisibility(View.GONE);
        }

        // -1 marks a negative or zero total, and in that case the bar keeps its current value.
        if (percent != -1) {
            this.helper.setProgress((int) percent);
        }
    }

    /**
     * Integer percent with a negative current clamped to 0, so 3,000 of 12,000 gives 25. A
     * negative or zero total returns -1.
     */
    private long computePercent(long total, long current) {
        if (total <= 0) {
            return -1;
        }

        if (current < 0) {
            current = 0;
        }

        return current * 100 / total;
    }
}
