/*
 * Injection module that provides a DownloadManagerWrapper built around the activity context taken
 * from the injection context.
 */
package com.facebook.oxygen.common.downloadmanager;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;

public abstract class DownloadManagerModule extends InjectionModule {
    public static final DownloadManagerWrapper provideDownloadManager(InjectionContext $ic, Object omv) {
        return createDownloadManager(ContextProviders.getActivityContext($ic));
    }

    /**
     * Builds a new wrapper around whatever Context it is given on each call; no instance is kept
     * here.
     */
    static DownloadManagerWrapper createDownloadManager(Context context) {
        return new DownloadManagerWrapper(context);
    }
}
