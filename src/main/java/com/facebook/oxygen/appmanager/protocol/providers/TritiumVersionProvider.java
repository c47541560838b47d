/*
 * Reports the version code of a fixed package, but offers a tag only when PreloadSdkChecker says
 * the Tritium SDK is present. getTag and getValue are independent of each other, so getValue still
 * queries PackageManager when getTag returns null. The value uses the same encoding as the other
 * version providers: negated when the package is disabled, and "none" when it is missing.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class TritiumVersionProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<PackageManager> packageManager;
	private final Provider<PreloadSdkChecker> tritiumInstaller;

	public static final TritiumVersionProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new TritiumVersionProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public TritiumVersionProvider(InjectionContext injector) {
		packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, scope);



		tritiumInstaller = InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOAD_SDK_CHECKER, scope);

		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getTag()
	{
		// The checker is asked again on each call, so the tag can change between calls; without
		// the Tritium SDK the tag is null.
		if (!tritiumInstaller.get().isTritiumSdk())
			return null;

		return "FBTRIV";
	}

	@Override
	public String getValue()
	{
		try
		{
			// The package name is written inline here instead of being taken from SdkConstants,
			// and flags 0 read only the basic package data.
			PackageInfo info = packageManager.get().getPackageInfo("com.LogiaGroup.LogiaDeck", 0);

			// A disabled package reports its version code negated.
			int code = info.versionCode;
			if (!info.applicationInfo.enabled)
				code = -code;

			return Integer.toString(code);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A missing package yields "none"; a disabled one at version 7 yields "-7".
			return "none";
		}
	}
}
