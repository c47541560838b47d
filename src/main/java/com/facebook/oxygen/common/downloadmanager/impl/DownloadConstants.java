package com.facebook.oxygen.common.downloadmanager.impl;

/** Constants of the in-process download manager. */
public final class DownloadConstants {
    /** Sent when a download names no user agent of its own. */
    public static final String DEFAULT_USER_AGENT = "AndroidDownloadManager";

    /** Attempts after which a failing download stops retrying. */
    public static final int MAX_RETRIES = 5;

    private DownloadConstants() {}
}
