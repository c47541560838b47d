/*
 * Builds enqueue requests from a remote URI and remove requests from a download id.
 */
package com.facebook.oxygen.appmanager.download.api.catalyst;

import android.net.Uri;

import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;

public interface RequestFactory {
  DownloadManagerWrapper.DownloadEnqueueRequest createRequest(Uri downloadUri);
  DownloadManagerWrapper.DownloadRemoveRequest createQuery(long id);
}
