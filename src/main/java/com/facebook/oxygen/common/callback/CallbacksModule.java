/*
 * Holds the fluent callbacks binding id, copied from BindingKeys, so lookups can use CallbacksIds.
 */
package com.facebook.oxygen.common.callback;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

public class CallbacksModule extends InjectionModule {

    public static final class CallbacksIds {
        public static final int fluentCallbacksId = BindingKeys.FLUENT_CALLBACKS_ID;
    }
}
