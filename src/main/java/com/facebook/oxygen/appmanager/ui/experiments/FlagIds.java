package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.ids.InjectorIds;
import com.facebook.inject.InjectorModule;

/**
 * Injector module whose ResourceIds gather the binding ids of the flag classes in this package.
 */
public class FlagIds extends InjectorModule {

	// Injector binding ids of this module.
	public static final class ResourceIds {
		/**
		 * Each field holds the InjectorIds.Bindings entry with the matching upper-case name. Keep
		 * the pairs in step when a flag class is added or renamed.
		 */
		public static final int katanaGateId = InjectorIds.Bindings.KATANA_GATE;
		public static final int toggleFlagsBId = InjectorIds.Bindings.TOGGLE_FLAGS_B;
		public static final int throttleFlagsId = InjectorIds.Bindings.THROTTLE_FLAGS;
		public static final int warmupFlagsId = InjectorIds.Bindings.WARMUP_FLAGS;
		public static final int timingFlagsId = InjectorIds.Bindings.TIMING_FLAGS;
		public static final int labelFlagsId = InjectorIds.Bindings.LABEL_FLAGS;
		public static final int pollingFlagsId = InjectorIds.Bindings.POLLING_FLAGS;
		public static final int cardFlagsId = InjectorIds.Bindings.CARD_FLAGS;
		public static final int themeFlagsId = InjectorIds.Bindings.THEME_FLAGS;
		public static final int notificationFlagsId = InjectorIds.Bindings.NOTIFICATION_FLAGS;
		public static final int animationFlagsId = InjectorIds.Bindings.ANIMATION_FLAGS;
		public static final int cacheFlagsId = InjectorIds.Bindings.CACHE_FLAGS;
		public static final int secureFlagsId = InjectorIds.Bindings.SECURE_FLAGS;
		public static final int sizeFlagsId = InjectorIds.Bindings.SIZE_FLAGS;
		public static final int loggingFlagsId = InjectorIds.Bindings.LOGGING_FLAGS;
	}

}
