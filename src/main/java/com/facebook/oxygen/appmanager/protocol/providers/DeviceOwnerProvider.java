/*
 * Supplies a tagged device property reporting the installed version of the device-owner package
 * named in SdkConstants. The static create enters the injector scope, builds the object, and
 * leaves the scope in a finally block even if construction throws. The constructor only looks up
 * providers for the package manager and the SDK status collector; their get calls run each time
 * getTag or getValue is invoked.
 */
package com.facebook.oxygen.appmanager.protocol.providers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class DeviceOwnerProvider implements DeviceProperty
{

	private InjectionContext scope;

	private final Provider<PackageManager> packageManager;
	private final Provider<SdkStatusCollector> sdkStatus;

	public static final DeviceOwnerProvider create(final InjectionContext injector, Object ignored) {
		try {
			InjectorRegistry.enterScope(injector);
			return new DeviceOwnerProvider(injector);
		} finally {
			InjectorRegistry.exitScope();
		}
	}


	public DeviceOwnerProvider(InjectionContext injector) {
		packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, scope);



		sdkStatus = InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR_ID, scope);

		scope = new InjectionContext(0, injector);
	}
	@Override
	public String getTag()
	{
		// Returns the tag only when the status collector reports a device-owner preload SDK that
		// is also marked installed; otherwise it returns null.
		if( sdkStatus.get().getPreloadSdk().sdkType == PreloadSdkInfo.SdkType.FACEBOOK_DEVICE_OWNER && sdkStatus.get().getPreloadSdk().isInstalled)
			return "FBDOIV";

		return null;
	}

	@Override
	public String getValue()
	{
		try
		{
			PackageInfo info = packageManager.get().getPackageInfo(SdkConstants.DEVICE_OWNER_PACKAGE, 0);

			// A disabled package reports its version code negated.
			int code = info.versionCode;
			if (!info.applicationInfo.enabled)
				code = -code;

			// For example, an installed version 120 that is disabled yields "-120", while an
			// enabled one yields "120".
			return Integer.toString(code);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A missing package gives the literal string "none" instead of a number.
			return "none";
		}
	}
}
