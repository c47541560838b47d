/*
 * Reports the partner ID from the stored factory settings, under a tag that is always returned;
 * the settings are read from storage on each getValue call.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class PartnerIdProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<FactorySettingsStorage> factorySettings;

	public static final PartnerIdProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new PartnerIdProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public PartnerIdProvider(InjectionContext injector) {

		factorySettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, scope);
		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getValue()
	{
		// Optional.or substitutes the four-character string "null" when no partner ID is set, so
		// the value is never a null reference.
		return (String) factorySettings.get().getSettings().getPartnerId().or("null");
	}
	@Override
	public String getTag()
	{
		return "FBXPID";
	}
}
