package com.facebook.oxygen.common.downloadmanager.impl;

/**
 * Ends a download attempt with the given final status (a DownloadContract.Status code).
 */
public class StopRequestException extends Exception {
    private final int finalStatus;

    public StopRequestException(int finalStatus, String message) {
        super(message);
        this.finalStatus = finalStatus;
    }

    public int getFinalStatus() {
        return finalStatus;
    }
}
