/*
 * Collects the injector binding ids for the flag holders in this package as int constants, each
 * aliasing a key in BindingIds.BindingKeys.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/**
 * Extends InjectionModule but declares no members of its own besides the nested ResourceIds
 * holder.
 */
public class FlagIds extends InjectionModule {

	// Injector binding ids of this module.
	public static final class ResourceIds {
		/**
		 * Field names follow the flag classes in this package: katanaGateId pairs with KatanaGate,
		 * cardFlagsId with CARD_FLAGS and toggleFlagsBId with TOGGLE_FLAGS_B.
		 */
		public static final int katanaGateId = BindingIds.BindingKeys.KATANA_GATE;
		public static final int toggleFlagsBId = BindingIds.BindingKeys.TOGGLE_FLAGS_B;
		public static final int throttleFlagsId = BindingIds.BindingKeys.THROTTLE_FLAGS;
		public static final int warmupFlagsId = BindingIds.BindingKeys.WARMUP_FLAGS;
		public static final int timingFlagsId = BindingIds.BindingKeys.TIMING_FLAGS;
		public static final int labelFlagsId = BindingIds.BindingKeys.LABEL_FLAGS;
		public static final int pollingFlagsId = BindingIds.BindingKeys.POLLING_FLAGS;
		public static final int cardFlagsId = BindingIds.BindingKeys.CARD_FLAGS;
		public static final int themeFlagsId = BindingIds.BindingKeys.THEME_FLAGS;
		public static final int notificationFlagsId = BindingIds.BindingKeys.NOTIFICATION_FLAGS;
		public static final int animationFlagsId = BindingIds.BindingKeys.ANIMATION_FLAGS;
		public static final int cacheFlagsId = BindingIds.BindingKeys.CACHE_FLAGS;
		public static final int secureFlagsId = BindingIds.BindingKeys.SECURE_FLAGS;
		public static final int sizeFlagsId = BindingIds.BindingKeys.SIZE_FLAGS;
		public static final int loggingFlagsId = BindingIds.BindingKeys.LOGGING_FLAGS;
	}

}
