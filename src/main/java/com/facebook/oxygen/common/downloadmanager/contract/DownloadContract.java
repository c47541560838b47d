/*
 * Holds the uris, status codes and control codes shared by the client and the download provider.
 * Status codes below 200 mean the download is still in progress, 200 means success, and codes from
 * 400 to 599 are final failures. The toName helpers turn codes into readable names.
 */
package com.facebook.oxygen.common.downloadmanager.contract;

import android.net.Uri;

/**
 * Uris and codes of the in-process download manager's provider. Status and control codes follow
 * the ones of Android's own download provider.
 */
public final class DownloadContract {

    /**
     * The content uris of the download provider are built from this authority.
     */
    public static final String AUTHORITY = "com.facebook.oxygen.downloadmanager";

    private DownloadContract() {}

    public static final class DownloadsTable {
        /** One row per download; append the id for one row and "/headers" for its headers. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

        private DownloadsTable() {}
    }

    public static final class Status {
        /**
         * These codes run from 190 to 199 for downloads that have not finished, whether queued,
         * running or paused.
         */
        public static final int PENDING = 190;
        public static final int RUNNING = 192;
        public static final int PAUSED_BY_APP = 193;
        public static final int WAITING_TO_RETRY = 194;
        public static final int WAITING_FOR_NETWORK = 195;
        public static final int QUEUED_FOR_WIFI = 196;
        public static final int INSUFFICIENT_SPACE_ERROR = 198;
        public static final int DEVICE_NOT_FOUND_ERROR = 199;
        public static final int SUCCESS = 200;
        /**
         * Codes from 490 up are failures, and remove writes CANCELED to a row it marks deleted.
         */
        public static final int CANCELED = 490;
        public static final int UNKNOWN_ERROR = 491;
        public static final int FILE_ERROR = 492;
        public static final int HTTP_DATA_ERROR = 495;
        public static final int TOO_MANY_REDIRECTS = 497;

        private Status() {}

        /**
         * Any code from 200 to 599 counts as final, whether success or failure. For example, 200
         * and 490 are completed, while 195 is not.
         */
        public static boolean isCompleted(int status) {
            return status >= 200 && status < 600;
        }

        /**
         * A code not listed here is given as its number. For example, 404 gives "404".
         */
        public static String toName(int status) {
            switch (status) {
                case PENDING: return "PENDING";
                case RUNNING: return "RUNNING";
                case PAUSED_BY_APP: return "PAUSED_BY_APP";
                case WAITING_TO_RETRY: return "WAITING_TO_RETRY";
                case WAITING_FOR_NETWORK: return "WAITING_FOR_NETWORK";
                case QUEUED_FOR_WIFI: return "QUEUED_FOR_WIFI";
                case INSUFFICIENT_SPACE_ERROR: return "INSUFFICIENT_SPACE_ERROR";
                case DEVICE_NOT_FOUND_ERROR: return "DEVICE_NOT_FOUND_ERROR";
                case SUCCESS: return "SUCCESS";
                case CANCELED: return "CANCELED";
                case UNKNOWN_ERROR: return "UNKNOWN_ERROR";
                case FILE_ERROR: return "FILE_ERROR";
                case HTTP_DATA_ERROR: return "HTTP_DATA_ERROR";
                case TOO_MANY_REDIRECTS: return "TOO_MANY_REDIRECTS";
                default: return Integer.toString(status);
            }
        }
    }

    public static final class Control {
        /**
         * enqueue writes RUN for each new row.
         */
        public static final int RUN = 0;
        public static final int PAUSED = 1;

        private Control() {}

        /**
         * A value not listed here is given as its number. For example, 2 gives "2".
         */
        public static String toName(int control) {
            switch (control) {
                case RUN: return "RUN";
                case PAUSED: return "PAUSED";
                default: return Integer.toString(control);
            }
        }
    }
}
