/*
 * Reports an employer ID stored in shared preferences under a fixed provisioning key. The tag is
 * derived from that same value, and construction follows the enter-scope, build, exit-scope
 * pattern of the other providers.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;
import com.google.common.base.Strings;

public class EmployerIdProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<SharedPreferences> sharedPreferences;

	public static final EmployerIdProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new EmployerIdProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public EmployerIdProvider(InjectionContext injector) {

		sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, scope);
		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getTag()
	{


		// Because the tag depends on the value, every getTag call also reads shared preferences; a
		// missing or empty ID yields a null tag.
		final String idValue = getValue();

		return Strings.isNullOrEmpty(idValue) ? null : "FBXEID";
	}

	@Override
	public String getValue()
	{
		// Returns null when the key has never been written, because null is passed as the default.
		return sharedPreferences.get().getString(
			"/oxygen/app_manager/provisioning/employer_id",
			null);
	}
}
