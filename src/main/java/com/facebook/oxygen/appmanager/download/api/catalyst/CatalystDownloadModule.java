/*
 * Supplies the catalyst download components to the injector. Ids exposes the binding keys this
 * module uses. provideRequestFactory serves the RequestFactory by fetching the
 * CatalystRequestFactory instance bound under receiverId.
 */
package com.facebook.oxygen.appmanager.download.api.catalyst;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.bindings.BindingIds;

/**
 * Injection module for {@link CatalystDownloadManager} and its components
 */
public abstract class CatalystDownloadModule extends InjectionModule {
    /**
     * The external ids used by this module
     */
    public static final class Ids {
        public final static int requestFactoryId = BindingIds.BindingKeys.requestFactory;
        public final static int listenerSetId = BindingIds.BindingKeys.downloadCompleteListeners;
        public final static int contextId = BindingIds.BindingKeys.CONTEXT;
        public final static int loggerId = BindingIds.BindingKeys.logger;
        public final static int receiverId = BindingIds.BindingKeys.catalystRequestFactory;
    }

    public static final RequestFactory provideRequestFactory(InjectionContext injectionContext, Object o) {
        // Goes through getInstance rather than constructing, so the registry's binding for
        // receiverId decides which instance is returned.
        return asRequestFactory(CatalystRequestFactory.getInstance(injectionContext));
    }

    static RequestFactory asRequestFactory(CatalystRequestFactory catalystRequestFactory) {
        // The cast cannot fail because CatalystRequestFactory implements RequestFactory; a null
        // argument passes through as null.
        return (RequestFactory)catalystRequestFactory;
    }
}
