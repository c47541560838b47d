/*
 * Reports whether this app itself was preinstalled on the device, encoded as "1" or "0", under a
 * tag that is always returned. Construction follows the same enter-scope, build, exit-scope
 * pattern as the other providers.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import android.content.Context;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class PreloadStateProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<Context> context;
	private final Provider<PackageEnumerator> packageEnumerator;

	public static final PreloadStateProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new PreloadStateProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public PreloadStateProvider(InjectionContext injector) {

		context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, scope);

		packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, scope);

		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getValue()
	{
		// Passes this app's own ApplicationInfo from the injected Context to the package
		// enumerator, so the answer concerns this app and not any other package; both providers
		// are resolved on every call.
		return packageEnumerator.get().isPreinstalled(context.get().getApplicationInfo()) ? "1" : "0";
	}
	@Override
	public String getTag()
	{
		return "FBXPR";
	}
}
