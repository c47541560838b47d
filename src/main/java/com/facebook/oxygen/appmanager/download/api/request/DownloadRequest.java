package com.facebook.oxygen.appmanager.download.api.request;

import android.net.Uri;

/**
 * A abstraction of a download request.
 */
public interface DownloadRequest {

  /** Specifies a remote uri of the downloaded file. Required. */
  public DownloadRequest setRemoteUri(Uri downloadUri);

  /** Specifies a uri to store the downloaded file. Required. */
  public DownloadRequest setLocalUri(Uri destUri);

  /** Adds a header to the HTTP download request. */
  public DownloadRequest addHeader(String key, String value);

  /** The download is allowed over roaming. */
  public DownloadRequest setAllowedOverRoaming(boolean allowRoaming);

  /** The download is allowed over metered networks. */
  public DownloadRequest setAllowedOverMetered(boolean allowMetered);

  /** Enqueues this download request in the {@code DownloadManager} and returns its id. */
  public long enqueue();
}
