/*
 * Sends download-manager analytics events that describe one download and, optionally, the network
 * it used. Each event passes two gates in order: the connectivity checker's logging switch, then
 * the event builder's sampling decision. Download fields and network fields are attached, and the
 * event logged, only if both gates pass. One process-wide instance is created lazily from the
 * application context.
 */
package com.facebook.oxygen.common.downloadmanager.analytics;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;

import java.util.Iterator;
import java.util.Map;

public class DownloadAnalyticsLogger {
    private static DownloadAnalyticsLogger instance;
    private Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> analyticsLogger;
    private Provider<ConnectivityChecker> loggingGate;

    /**
     * Synchronized so that concurrent first calls create a single instance. It is built from the
     * application context rather than the caller's context.
     */
    public static synchronized DownloadAnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadAnalyticsLogger(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadAnalyticsLogger(Context context) {
        this.analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, context);

        this.loggingGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECKER, context);
    }


    /**
     * Logs with no network data, so addNetworkInfo adds no network map.
     */
    public void logDownloadEvent(EventType eventName, DownloadInfo downloadInfo) {

        logDownloadEventWithNetwork(eventName, downloadInfo, null, null);
    }


    public void logDownloadEventWithNetwork(EventType eventName, DownloadInfo downloadInfo, Network network, NetworkCapabilities networkCapabilities) {
        // Checked before the event builder is created, so a closed gate also skips the sampling
        // decision.
        if (!this.loggingGate.get().isLoggingEnabled()) {
            return;
        }

        EventBuilder analyticsLogger = this.analyticsLogger.get().log(eventName);


        // Unsampled events are dropped before the download record is read, so they cost no map
        // building.
        if (analyticsLogger.isSampled()) {

            addDownloadInfo(analyticsLogger, downloadInfo);


            addNetworkInfo(analyticsLogger, network, networkCapabilities);

            analyticsLogger.log();
        }
    }


    /**
     * Writes the download record into a nested download_info map. Numbers are boxed, and status
     * and control are converted to readable names by DownloadContract.
     */
    private static void addDownloadInfo(EventBuilder analyticsLogger, DownloadInfo downloadInfo) {

        StatsBuilder info = analyticsLogger.getParams().addMap("download_info");


        info.put("id", Long.valueOf(downloadInfo.getId()));


        info.put("uri", downloadInfo.getUri());


        info.put("file_name_hint", downloadInfo.getLocalFileNameHint());


        info.put("file_name", downloadInfo.getLocalFileName());


        info.put("allowed_networks", Integer.valueOf(downloadInfo.getAllowedNetworkTypes()));


        info.put("allow_metered", Integer.valueOf(downloadInfo.getAllowMetered()));


        info.put("allow_roaming", Boolean.valueOf(downloadInfo.isAllowRoaming()));


        info.put("flags", Integer.valueOf(downloadInfo.getJobFlags()));


        info.put("status", DownloadContract.Status.toName(downloadInfo.getStatus()));


        info.put("control", DownloadContract.Control.toName(downloadInfo.getControl()));


        info.put("http_header_user_agent", downloadInfo.getUserAgent());


        info.put("http_header_referer", downloadInfo.getReferer());


        // Cookie values are session secrets; only their presence is recorded.
        info.put("http_header_cookies", downloadInfo.getCookie() == null ? null : "[redacted]");


        info.put("http_response_total_bytes", Long.valueOf(downloadInfo.getTotalBytes()));


        info.put("http_response_mime_type", downloadInfo.getMimeType());


        info.put("http_response_etag", downloadInfo.getEtag());


        info.put("http_response_retry_after", Integer.valueOf(downloadInfo.getRetryAfter()));


        info.put("current_bytes", Long.valueOf(downloadInfo.getCurrentBytes()));


        info.put("failed_count", Integer.valueOf(downloadInfo.getFailedCount()));


        info.put("last_modified", Long.valueOf(downloadInfo.getLastModified()));


        info.put("last_error_msg", downloadInfo.getErrorMessage());


        info.put("deleted", Boolean.valueOf(downloadInfo.isDeleted()));

        // Request headers go into a further map nested inside download_info, one put per header
        // entry returned by getRequestHeaders().
        StatsBuilder headers = info.addMap("headers");
        Iterator<Map.Entry<String, String>> iterator = downloadInfo.getRequestHeaders().entries().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            headers.put(entry.getKey(), (String) entry.getValue());
        }
    }


    private static void addNetworkInfo(EventBuilder analyticsLogger, Network network, NetworkCapabilities networkCapabilities) {
        // With both arguments null, no network map is added. With capabilities but no network, the
        // id is recorded as the string "undefined".
        if (network == null && networkCapabilities == null) {
            return;
        }
        StatsBuilder info = analyticsLogger.getParams().addMap("network");
        info.put("id", (network == null) ? "undefined" : network.toString());
        if (networkCapabilities == null) {
            return;
        }
        // A network with null capabilities yields a map holding only its id.
        StatsBuilder caps = info.addMap("capabilities");
        caps.put("wifi", Boolean.valueOf(networkCapabilities.hasTransport(1)));
        caps.put("mobile", Boolean.valueOf(networkCapabilities.hasTransport(0)));
        // is_metered and is_roaming are negations: each is true when capability 11 or 18,
        // respectively, is absent.
        caps.put("is_metered", Boolean.valueOf(!networkCapabilities.hasCapability(11)));
        caps.put("download_speed", Integer.valueOf(networkCapabilities.getLinkDownstreamBandwidthKbps()));
        // The roaming check runs only on API level 28 and above. On older releases the is_roaming
        // key is left out.
        if (Build.VERSION.SDK_INT >= 28) {
            caps.put("is_roaming", Boolean.valueOf(!networkCapabilities.hasCapability(18)));
        }
    }
}
