/*
 * Groups the SSO binding keys under short aliases. Each ResourceIds constant copies a
 * BindingIds.BindingKeys value, so an alias and its source key always name the same binding.
 */
package com.facebook.oxygen.appmanager.sso;

import com.facebook.bindings.BindingIds;

/**
 * Module definition for SSO components.
 */
public abstract class SsoModule extends com.facebook.inject.InjectionModule {

    /**
     * Holds only static int constants and no methods, so changing a key in BindingIds.BindingKeys
     * changes the matching alias with it.
     */
    public static final class ResourceIds {

        public final static int sessionKey = BindingIds.BindingKeys.SSO_SESSION_PROVIDER_ID;
        public final static int receiverKey = BindingIds.BindingKeys.LOGIN_STATUS_RECEIVER_PROVIDER_ID;
        public final static int registryKey = BindingIds.BindingKeys.AUTH_RECEIVER_REGISTRY_PROVIDER_ID;
        public final static int tokenKey = BindingIds.BindingKeys.SSO_TOKEN_PROVIDER_ID;
        public final static int userIdKey = BindingIds.BindingKeys.SSO_USER_ID_PROVIDER_ID;
        public final static int errorKey = BindingIds.BindingKeys.SSO_ERROR_PROVIDER_ID;
        public final static int contextKey = BindingIds.BindingKeys.SSO_CONTEXT_PROVIDER_ID;
        public final static int loginManagerKey = BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID;
        public final static int handlerKey = BindingIds.BindingKeys.SSO_HANDLER_PROVIDER_ID;
        public final static int packageManagerKey = BindingIds.BindingKeys.SSO_PACKAGE_MANAGER_PROVIDER_ID;
        public final static int resolverKey = BindingIds.BindingKeys.SSO_RESOLVER_PROVIDER_ID;
    }
}
