/*
 * Holds one row of the downloads table in memory, together with its request headers, and writes
 * progress back to the content provider. Identity, request settings and network flags are final,
 * while status, byte counts, retry data, file name, URI and error text change during a download,
 * and only these are written back. From these fields the class decides whether a download may run,
 * which network it needs and how long to wait before a retry. Instances come from
 * DownloadInfoReader, and nothing here reloads a row after saving it.
 */
package com.facebook.oxygen.common.downloadmanager.impl.info;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadConstants;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadDispatcher;
import com.google.common.collect.ImmutableMultimap;

import java.io.File;

/**
 * System.currentTimeMillis serves both as the retry clock and as the stored last_modified stamp.
 */
@SuppressLint("BadMethodUse-java.lang.System.currentTimeMillis")
public class DownloadInfo {

    /**
     * Row id in the downloads table; getContentUri appends it to the table URI for every query and
     * update.
     */
    private final long id;

    private String uri;

    private final String localFileNameHint;

    private String localFileName;

    private final int allowedNetworkTypes;

    /**
     * Kept as an int flag; getNetworkRequirement reads 0 as metered networks not allowed.
     */
    private final int allowMetered;

    private final boolean allowRoaming;

    private final int jobFlags;

    private int status;

    /**
     * The value 1 makes isRunnable return false and blocks the update in saveActiveToProvider.
     */
    private final int control;

    private final String userAgent;

    private final String referer;

    private final String cookie;

    private long totalBytes;

    private String mimeType;

    private String etag;

    private int retryAfter;

    /**
     * Grows only through addCurrentBytes; nothing here resets it.
     */
    private long currentBytes;

    private int failedCount;

    /**
     * Taken from the row when it was read; saving writes a new last_modified to the provider but
     * leaves this field alone, so getRetryDelay keeps using the value from the last read.
     */
    private final long lastModified;

    private String errorMessage;

    private final boolean deleted;

    /**
     * Read from the row's headers sub-URI by DownloadInfoReader; one header name can carry several
     * values.
     */
    private final ImmutableMultimap<String, String> requestHeaders;

    public DownloadInfo(
            long id,
            String uri,
            String localFileNameHint,
            String localFileName,
            int allowedNetworkTypes,
            int allowMetered,
            boolean allowRoaming,
            int jobFlags,
            int status,
            int control,
            String userAgent,
            String referer,
            String cookie,
            long totalBytes,
            String mimeType,
            String etag,
            int retryAfter,
            long currentBytes,
            int failedCount,
            long lastModified,
            String errorMessage,
            boolean deleted,
            ImmutableMultimap<String, String> requestHeaders
    ) {
        this.id = id;
        this.uri = uri;
        this.localFileNameHint = localFileNameHint;
        this.localFileName = localFileName;
        this.allowedNetworkTypes = allowedNetworkTypes;
        this.allowMetered = allowMetered;
        this.allowRoaming = allowRoaming;
        this.jobFlags = jobFlags;
        this.status = status;
        this.control = control;
        this.userAgent = userAgent;
        this.referer = referer;
        this.cookie = cookie;
        this.totalBytes = totalBytes;
        this.mimeType = mimeType;
        this.etag = etag;
        this.retryAfter = retryAfter;
        this.currentBytes = currentBytes;
        this.failedCount = failedCount;
        this.lastModified = lastModified;
        this.errorMessage = errorMessage;
        this.deleted = deleted;
        this.requestHeaders = requestHeaders;
    }

    public String getUserAgentOrDefault() {
        // Falls back to DEFAULT_USER_AGENT when the row has none; DownloadInfoReader turns an
        // empty string into null, so an empty agent falls back too.
        return userAgent != null ? userAgent : DownloadConstants.DEFAULT_USER_AGENT;
    }

    public long getId() {
        return id;
    }

    public String getLocalFileNameHint() {
        return localFileNameHint;
    }

    public int getAllowedNetworkTypes() {
        return allowedNetworkTypes;
    }

    public int getAllowMetered() { return allowMetered; }

    public boolean isAllowRoaming() {
        return allowRoaming;
    }

    public int getJobFlags() {
        return jobFlags;
    }

    public int getStatus() {
        return status;
    }

    public int getControl() {
        return control;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public String getCookie() {
        return cookie;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEtag() {
        return etag;
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public ImmutableMultimap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getUri() {
        return uri;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setRetryAfter(int seconds) {
        retryAfter = seconds;
    }

    public void addCurrentBytes(long bytes) {
        this.currentBytes += bytes;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    /**
     * Each increment doubles the base backoff computed in getRetryDelay.
     */
    public void incrementFailedCount() {
        this.failedCount += 1;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public void sendCompleteBroadcast(Context context) {
        // The intent is limited to this app's package, so only its own receivers get it;
        // extra_download_id carries the row id.
        Intent intent = new Intent("com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_download_id", this.id);
        context.sendBroadcast(intent);
    }

    private long addJitter(long delay) {
        // Adds a random jitter below half the delay, so the result lies in [delay, 1.5 * delay).
        long jitter = DownloadDispatcher.RANDOM.nextInt((int) (delay / 2));
        return delay + jitter;
    }

    /**
     * Returns milliseconds to wait, and is nonzero only for status 194. With no failures the due
     * time is now and the wait is 0. Otherwise the retry is due at lastModified plus a jittered
     * wait: retryAfter when positive, else 30000 ms doubled for each failure after the first.
     * Example: failedCount 3 gives 4 * 30000 = 120000 ms plus up to 59999 ms of jitter; if
     * lastModified was 100000 ms ago, the wait is 20000 to 79999 ms. A due time already past
     * clamps to 0.
     */
    public long getRetryDelay() {
        if (status == 194) {
            long passed = System.currentTimeMillis();
            long when = passed;
            if (failedCount != 0) {
                if (retryAfter > 0) {
                    when = lastModified + addJitter(retryAfter);
                } else {
                    // Subtraction binds tighter than the shift, so this is 1 << (failedCount - 1):
                    // 1, 2, 4 for failedCount 1, 2, 3.
                    when = lastModified + addJitter((1 << failedCount - 1) * 30000L);
                }
            }
            return Math.max(0, when - passed);
        }
        return 0;
    }

    /**
     * Unmetered is required when metered use is off, or when the allowed types already equal
     * NETWORK_TYPE_UNMETERED; any other pair, such as allowMetered 1 with NETWORK_TYPE_ANY, gives
     * NETWORK_TYPE_ANY.
     */
    public int getNetworkRequirement() {
        if (allowMetered == 0) {
            return JobInfo.NETWORK_TYPE_UNMETERED;
        } else if (allowedNetworkTypes == JobInfo.NETWORK_TYPE_UNMETERED) {
            return JobInfo.NETWORK_TYPE_UNMETERED;
        } else {
            return JobInfo.NETWORK_TYPE_ANY;
        }
    }

    /**
     * Control 1 blocks running regardless of status. Status 199 runs only when the local file is
     * on mounted external storage.
     */
    public boolean isRunnable() {
        if (control == 1) {
            return false;
        }

        // Statuses 0, 190, 192, 194, 195 and 196 are runnable, 199 depends on storage, and every
        // other status, including 490 and 499, is not.
        switch (status) {
            case 0:
            case 190:
            case 192:
            case 194:
            case 195:
            case 196:
                return true;
            case 199:
                // A null file name becomes Uri.EMPTY, whose scheme is null, so path falls back to
                // localFileName and stays null.
                Uri uri = localFileName != null ? Uri.parse(localFileName) : Uri.EMPTY;
                String path = "file".equals(uri.getScheme())
                        ? uri.getPath()
                        : (uri.getScheme() == null ? localFileName : null);
                if (path != null) {
                    // Only MEDIA_MOUNTED counts; a volume mounted read-only does not.
                    String state = Environment.getExternalStorageState(new File(path));
                    return Environment.MEDIA_MOUNTED.equals(state);
                } else {
                    DebugLogger.debug("DownloadManager", "Expected local file on external storage: " + localFileName);
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * True only when getNetworkRequirement returns NETWORK_TYPE_ANY, because it returns no other
     * value besides NETWORK_TYPE_UNMETERED.
     */
    public boolean hasNetworkRequirement() {
        return getNetworkRequirement() != JobInfo.NETWORK_TYPE_UNMETERED;
    }

    public boolean isRoamingPermitted() {
        return allowRoaming;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, id);
    }

    /**
     * Reads the live status from the provider instead of the cached field, returning 190 when the
     * cursor or the row is missing.
     */
    public int queryStatus(Context context) {
        return queryInt(context, "download_status", 190);
    }

    /**
     * Reads the live control value, defaulting to 0 so that a missing row does not count as
     * blocked.
     */
    public int queryControl(Context context) {
        return queryInt(context, "download_control", 0);
    }

    /**
     * Queries only the one column of this download's row and returns its value from the first row.
     */
    public int queryInt(Context context, String column, int defaultValue) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{column};
        Cursor cursor = cr.query(getContentUri(), projection, null, null, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            if (!cursor.moveToFirst()) { // No rows found?
                return defaultValue;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes only the mutable fields plus last_modified set to now; id, request settings, flags,
     * control and deleted are never written, so saving cannot undo a control or deleted change
     * made elsewhere.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("download_uri", this.uri);
        values.put("local_file_name", this.localFileName);
        values.put("http_response_mimetype", this.mimeType);
        values.put("download_status", this.status);
        values.put("progress_failed_count", this.failedCount);
        values.put("http_response_retry_after", this.retryAfter);
        values.put("http_response_total_bytes", this.totalBytes);
        values.put("progress_current_bytes", this.currentBytes);
        values.put("http_response_etag", this.etag);
        values.put("last_modified", System.currentTimeMillis());
        values.put("progress_error_message", this.errorMessage);
        return values;
    }

    /**
     * Unconditional update of this row; the count of affected rows is discarded.
     */
    public void saveToProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.update(getContentUri(), toContentValues(), null, null);
    }

    /**
     * Updates only when the status is not 490, the row is not flagged deleted and control is not
     * 1, and returns the number of rows changed, so 0 means one of those conditions held or the
     * row is gone and nothing was written.
     */
    public int saveActiveToProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(
                getContentUri(),
                toContentValues(),
                "download_status != '490'" +
                " AND deleted == '0'" +
                " AND (download_control IS NULL" +
                    " OR download_control != '1')",
                null);
    }
}
