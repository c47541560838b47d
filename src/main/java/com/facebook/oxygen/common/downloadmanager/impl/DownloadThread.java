/*
 * One attempt at one download runs here on a dispatcher thread, working on a DownloadInfo loaded
 * fresh from the provider by id. run marks the row RUNNING, calls download, maps the outcome to a
 * status and saves it. A save that returns 0 ends the attempt there, with no broadcast. download
 * streams the HTTP body into the file named by the row's hint and appends when the server answers
 * 206 to a Range request. It updates the byte counts and response metadata on info as it goes.
 */
package com.facebook.oxygen.common.downloadmanager.impl;

import android.content.Context;
import android.net.Uri;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.downloadmanager.analytics.DownloadAnalyticsLogger;
import com.facebook.oxygen.common.downloadmanager.analytics.DownloadManagerEvents;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfoReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One attempt at a download: fetches the row's uri into the file its hint names, resuming from the
 * bytes already stored. The final status goes to the provider and a completion broadcast follows;
 * an I/O failure goes back to the dispatcher to retry until MAX_RETRIES.
 */
class DownloadThread implements Runnable {
    private final Context context;
    private final long downloadId;

    DownloadThread(Context context, long downloadId) {
        this.context = context;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        // The row is loaded again by id here instead of taking a copy from the dispatcher, so
        // changes made during the retry delay are seen.
        DownloadInfo info = DownloadInfoReader.loadDownloadInfo(context, downloadId);
        if (info == null || !info.isRunnable()) {
            return;
        }
        DownloadAnalyticsLogger analyticsLogger = DownloadAnalyticsLogger.getInstance(context);
        info.setStatus(DownloadContract.Status.RUNNING);
        // Removed, cancelled or paused meanwhile.
        if (info.saveActiveToProvider(context) == 0) {
            return;
        }
        analyticsLogger.logDownloadEvent(DownloadManagerEvents.threadStarted, info);
        try {
            download(info);
            info.setStatus(DownloadContract.Status.SUCCESS);
            analyticsLogger.logDownloadEvent(DownloadManagerEvents.threadSuccess, info);
        } catch (StopRequestException e) {
            // download passes the HTTP response code as this final status. A StopRequestException
            // is never retried.
            info.setStatus(e.getFinalStatus());
            info.setErrorMessage(e.getMessage());
            analyticsLogger.logDownloadEvent(DownloadManagerEvents.threadNotRetryable, info);
        } catch (IOException e) {
            DebugLogger.warn("DownloadThread", e, "Download %d failed", downloadId);
            // The failure is counted before the comparison. For a row whose failed count starts at
            // 0, failures one to four schedule a retry, and the fifth ends in HTTP_DATA_ERROR
            // because 5 < MAX_RETRIES is false.
            info.incrementFailedCount();
            info.setErrorMessage(e.toString());
            if (info.getFailedCount() < DownloadConstants.MAX_RETRIES) {
                info.setStatus(DownloadContract.Status.WAITING_TO_RETRY);
                // A retry is scheduled only when the WAITING_TO_RETRY save still finds the row;
                // otherwise the download was stopped meanwhile.
                if (info.saveActiveToProvider(context) > 0) {
                    analyticsLogger.logDownloadEvent(DownloadManagerEvents.scheduleRetry, info);
                    // The row is reloaded after the save so the dispatcher sees the stored failure
                    // count. schedule then applies the retry delay and the network check again.
                    DownloadDispatcher.schedule(context, DownloadInfoReader.loadDownloadInfo(context, downloadId));
                }
                // Returning here skips the final save, so no completion broadcast is sent for an
                // attempt that will be retried.
                return;
            }
            info.setStatus(DownloadContract.Status.HTTP_DATA_ERROR);
            analyticsLogger.logDownloadEvent(DownloadManagerEvents.threadTooManyRetries, info);
        } catch (RuntimeException e) {
            // Any other runtime failure ends the download as UNKNOWN_ERROR without a retry.
            DebugLogger.warn("DownloadThread", e, "Download %d crashed", downloadId);
            info.setStatus(DownloadContract.Status.UNKNOWN_ERROR);
            info.setErrorMessage(e.toString());
            analyticsLogger.logDownloadEvent(DownloadManagerEvents.threadUnknownError, info);
        }
        // The completion broadcast goes out only when the final save still finds the row active.
        if (info.saveActiveToProvider(context) > 0) {
            analyticsLogger.logDownloadEvent(DownloadManagerEvents.notifyComplete, info);
            info.sendCompleteBroadcast(context);
        }
    }

    private void download(DownloadInfo info) throws StopRequestException, IOException {
        // The hint is parsed as a uri, and only its path is used as the file.
        File file = new File(Uri.parse(info.getLocalFileNameHint()).getPath());
        // The download resumes only when the file on disk matches the stored count. With 4096
        // bytes on disk and currentBytes 4096, the request sends "Range: bytes=4096-"; with 5000
        // bytes on disk it starts from 0.
        long resumeFrom = file.length() == info.getCurrentBytes() ? info.getCurrentBytes() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(info.getUri()).openConnection();
        try {
            connection.setRequestProperty("User-Agent", info.getUserAgentOrDefault());
            for (Map.Entry<String, String> header : info.getRequestHeaders().entries()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (resumeFrom > 0) {
                // Range is set after the row's own headers, so it replaces any Range header they
                // carried.
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            int code = connection.getResponseCode();
            // A 5xx answer becomes an IOException and is retried. Any other code except 200 and
            // 206 stops the download with that code as its status.
            if (code >= 500) {
                throw new IOException("HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new StopRequestException(code, "HTTP " + code);
            }
            // Only a 206 appends. A 200 to a Range request means the whole body was sent. The next
            // line sets currentBytes by adding a difference: with currentBytes 4096, a 206 adds 0
            // and a 200 adds -4096.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // A full answer starts the file again.
            info.addCurrentBytes((append ? resumeFrom : 0) - info.getCurrentBytes());
            long length = connection.getContentLengthLong();
            // Content-Length counts only the bytes still to come, so the total adds what is
            // already stored: 4096 stored plus 6000 sent gives 10000. An unknown length stays -1.
            info.setTotalBytes(length < 0 ? -1 : info.getCurrentBytes() + length);
            info.setMimeType(connection.getContentType());
            info.setEtag(connection.getHeaderField("ETag"));
            info.setLocalFileName(file.getAbsolutePath());
            InputStream in = connection.getInputStream();
            // When append is false the stream truncates the file, which matches resetting
            // currentBytes to 0 above.
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                if (length > 0) {
                    // Free space is checked only when the length is known and above zero, and only
                    // for the bytes still to come.
                    StorageUtils.ensureFreeSpace(context, out.getFD(), length);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    info.addCurrentBytes(read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
