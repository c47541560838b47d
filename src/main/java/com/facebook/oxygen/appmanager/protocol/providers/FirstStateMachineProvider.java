/*
 * Reports the operator of the first SIM recorded by the SimTracker, under a tag that is always
 * returned. Construction follows the same enter-scope, build, exit-scope pattern as the other
 * providers, and the tracker is resolved from its provider on each getValue call.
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

public class FirstStateMachineProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<SimTracker> configuration;

	public static final FirstStateMachineProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new FirstStateMachineProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public FirstStateMachineProvider(InjectionContext injector) {

		configuration = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, scope);
		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getValue()
	{
		// When no first SIM is recorded, the value is null while getTag still returns its tag, so
		// the tag alone does not show that a value exists.
		Optional<SimInfo> simInfo = configuration.get().getFirstSim();

		return simInfo.isPresent() ? simInfo.get().operator : null;
	}

	@Override
	public String getTag()
	{
		return "FBFSM";
	}
}
