package com.facebook.preloads.platform.support.http.useragent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

/**
 * The User-Agent sent with every API call: package, version name and the device.
 */
public class UserAgentProvider {
    private final Context context;

    public static final UserAgentProvider createInstance(InjectionContext injector, Object obj) {
        return new UserAgentProvider(ContextProviders.getApplicationContext(injector));
    }

    public UserAgentProvider(Context context) {
        this.context = context;
    }

    public String getUserAgent() {
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there; keep the placeholder.
        }
        return context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
