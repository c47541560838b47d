/*
 * Builds the wrapper's request objects: createRequest wraps a remote URI for enqueueing, and
 * createQuery wraps a download id for removal. getInstance reads the instance registered under the
 * module's receiverId key, while provide constructs a new one.
 */
package com.facebook.oxygen.appmanager.download.api.catalyst;

import android.net.Uri;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;

public class CatalystRequestFactory implements RequestFactory {
  public static final CatalystRequestFactory getInstance(InjectionContext injectionContext) {
    return (CatalystRequestFactory) InjectorRegistry.getInstance(
        CatalystDownloadModule.Ids.receiverId,
        injectionContext,
        null);
  }

  public static final CatalystRequestFactory provide(InjectionContext injectionContext, Object o) {
    return new CatalystRequestFactory();
  }

  /**
   * Package-private, so code outside the package gets instances from getInstance or provide.
   */
  CatalystRequestFactory() {}

  @Override
  public DownloadManagerWrapper.DownloadEnqueueRequest createRequest(Uri downloadUri) {
    return new DownloadManagerWrapper.DownloadEnqueueRequest(downloadUri);
  }

  @Override
  public DownloadManagerWrapper.DownloadRemoveRequest createQuery(long id) {
    return new DownloadManagerWrapper.DownloadRemoveRequest(id);
  }
}
