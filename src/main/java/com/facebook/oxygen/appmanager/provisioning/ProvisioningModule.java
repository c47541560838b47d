/*
 * Holds the integer binding ids for the provisioning manager, worker and status, each an alias of
 * a BindingIds.BindingKeys constant, so callers such as ProvisioningWorker can refer to them by
 * name.
 */
package com.facebook.oxygen.appmanager.provisioning;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class ProvisioningModule extends InjectionModule {
    public static final class ProvisioningIds {
        /**
         * ProvisioningManager single binding ID
         */
        public static final int PROVISIONING_MANAGER_ID = BindingIds.BindingKeys.PROVISIONING_MANAGER;
        /**
         * ProvisioningWorker single binding ID
         */
        public static final int PROVISIONING_WORKER_ID = BindingIds.BindingKeys.PROVISIONING_WORKER;
        public static final int PROVISIONING_STATUS_ID = BindingIds.BindingKeys.PROVISIONING_STATUS;
    }
}
