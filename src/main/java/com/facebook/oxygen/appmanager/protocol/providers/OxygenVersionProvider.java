/*
 * Reports the version code of the installer package named in SdkConstants, under a tag that is
 * always returned. PackageManager is queried on each call. The result is negated when the package
 * is disabled and is "none" when the package is not installed, the same encoding used for the
 * device-owner version.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class OxygenVersionProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<PackageManager> packageManager;

	public static final OxygenVersionProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new OxygenVersionProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public OxygenVersionProvider(InjectionContext injector) {
		packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, scope);

		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getValue()
	{
		try
		{
			// Flags 0 request no extra package details; only versionCode and
			// applicationInfo.enabled are read from the result.
			PackageInfo info = packageManager.get().getPackageInfo(SdkConstants.INSTALLER_PACKAGE, 0);

			// A disabled package reports its version code negated.
			int code = info.versionCode;
			if (!info.applicationInfo.enabled)
				code = -code;

			// For example, version 35 gives "35" when enabled and "-35" when disabled.
			return Integer.toString(code);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A package that is not installed yields "none", never an empty string or null.
			return "none";
		}
	}

	@Override
	public String getTag()
	{
		return "FBOXIV";
	}
}
