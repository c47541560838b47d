package com.facebook.oxygen.common.callback;

import com.facebook.ids.InjectionIds.BindingKeys;
import com.facebook.inject.InjectorModule;

public class CallbacksModule extends InjectorModule {

    public static final class CallbacksIds {
        /**
         * Alias of BindingKeys.FLUENT_CALLBACKS_ID; both name one binding.
         */
        public static final int fluentCallbacksId = BindingKeys.FLUENT_CALLBACKS_ID;
    }
}
