/*
 * Builds platform DownloadManager requests from a remote download URI.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import android.app.DownloadManager;
import android.net.Uri;

public interface DownloadRequestFactory {
	DownloadManager.Request createRequest(Uri downloadUri);
}
