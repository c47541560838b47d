/*
 * Builds the User-Agent string on each call from the app's own package info, the Build fields and
 * the injected set of device properties.
 */
package com.facebook.preloads.platform.support.http.useragent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

import java.util.Set;

/**
 * The User-Agent sent with every API call: package, version name and the device, then the device
 * properties as [TAG/value;...] (those with no tag or no value are left out).
 */
public class UserAgentProvider {
    private final Context context;
    private final Set<DeviceProperty> properties;

    public static final UserAgentProvider createInstance(InjectionContext injector, Object obj) {
        return new UserAgentProvider(ContextProviders.getApplicationContext(injector),
                InjectorRegistry.<DeviceProperty>getSet(BindingKeys.DEVICE_PROPERTIES, injector));
    }

    public UserAgentProvider(Context context, Set<DeviceProperty> properties) {
        this.context = context;
        this.properties = properties;
    }

    public String getUserAgent() {
        // Kept when the package lookup throws; a null versionName would print as "null".
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there; keep the placeholder.
        }
        StringBuilder tags = new StringBuilder();
        for (DeviceProperty property : properties) {
            String tag = property.getTag();
            // getValue is not called for a property without a tag, so a null tag alone is enough
            // to skip it.
            String value = tag == null ? null : property.getValue();
            if (value != null) {
                // The first kept property opens the bracket and later ones are joined by ';', in
                // the set's iteration order.
                tags.append(tags.length() == 0 ? " [" : ";").append(tag).append('/').append(value);
            }
        }
        // Package com.example.app at 2.1 on Android 13, model M, with tags A=1 and B=x gives
        // "com.example.app/2.1 (Android 13; M) [A/1;B/x]"; ']' is added only when some property
        // was kept.
        return context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
                + (tags.length() == 0 ? "" : tags.append(']'));
    }
}
