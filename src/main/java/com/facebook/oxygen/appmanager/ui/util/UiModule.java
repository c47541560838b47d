/*
 * Holds integer binding keys for UI helpers, copied from BindingIds. For example,
 * NotificationForwardingActivity finds LauncherIntentProvider through launcherIntentBinding.
 */
package com.facebook.oxygen.appmanager.ui.util;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class UiModule extends InjectionModule {

    public static final class Bindings {
        public static final int launcherIntentBinding;
        public static final int packageCheckerBinding;
        public static final int scalingBinding;

        static {
            packageCheckerBinding = BindingIds.BindingKeys.PACKAGE_CHECKER_ID;
            launcherIntentBinding = BindingIds.BindingKeys.LAUNCHER_INTENT_PROVIDER_ID;
            scalingBinding = BindingIds.BindingKeys.SCALING_ID;
        }
    }
}
