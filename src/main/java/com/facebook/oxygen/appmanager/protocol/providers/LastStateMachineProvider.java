/*
 * Reports the operator of the most recently recorded SIM from the SimTracker, under a tag that is
 * always returned. Construction follows the same enter-scope, build, exit-scope pattern as the
 * other providers, and the tracker is resolved from its provider on each call.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;
import com.google.common.base.Optional;

public class LastStateMachineProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<SimTracker> configuration;

	public static final LastStateMachineProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new LastStateMachineProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public LastStateMachineProvider(InjectionContext injector) {

		configuration = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, scope);
		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getValue()
	{
		// This differs from the first-SIM provider only in calling getLatestSim; with no SIM
		// recorded, the value is null even though a tag is still returned.
		Optional<SimInfo> simInfo = configuration.get().getLatestSim();

		return simInfo.isPresent() ? simInfo.get().operator : null;
	}

	@Override
	public String getTag()
	{
		return "FBLSM";
	}
}
