package com.facebook.oxygen.common.boot;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

/**
 * Register the boot binding names here and provide them to dependent classes through this module.
 */
public abstract class BootModule extends InjectionModule {
    //==================================================
    // BINDING IDS
    //==================================================

    public static final class BootIds {
        /**
         * Aliases of the BindingKeys values, so a lookup by either name reaches the same binding.
         */
        public static final int bootListenersId = BindingKeys.BOOT_LISTENERS_ID;
        public static final int bootWorkerId = BindingKeys.BOOT_COMPLETE_WORKER_ID;
        public static final int bootErrorId = BindingKeys.BOOT_ERROR_ID;
    }
}
