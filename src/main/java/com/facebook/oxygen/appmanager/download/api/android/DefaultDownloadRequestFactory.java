/*
 * Creates Android DownloadManager.Request objects for a download URI as the DownloadRequestFactory
 * implementation. getInstance fetches the injected instance from the registry, while provide
 * builds a new one.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import android.app.DownloadManager;
import android.net.Uri;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

public class DefaultDownloadRequestFactory implements DownloadRequestFactory {
    public static final DefaultDownloadRequestFactory getInstance(InjectionContext injectionContext) {
        // Looks up the bound instance with a null extra argument and casts the result, so the key
        // must be bound to this class.
        return (DefaultDownloadRequestFactory)InjectorRegistry.getInstance(
            DownloadManagerModule.BindingKeys.errorReporterKey,
            injectionContext,
            null
        );
    }

    public static final DefaultDownloadRequestFactory provide(InjectionContext injectionContext, Object o) {
        return new DefaultDownloadRequestFactory();
    }

    DefaultDownloadRequestFactory() {}

    @Override
    public DownloadManager.Request createRequest(Uri downloadUri) {
        return new DownloadManager.Request(downloadUri);
    }
}
