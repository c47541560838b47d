package com.facebook.oxygen.appmanager.audit.services;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.audit.AuditDataApiValidator;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * This is a logging class that calls the Audit Data provider in the Services.
 * All calls made by this provider are ignored if there is no audit provider present
 * in the Services.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AuditProvider extends AuditDataApiValidator {

    private final Provider<PackageManager> packageManager;
    private InjectionContext __injectionContext;

    public static final AuditProvider create(InjectionContext injectorLike, Object ignored) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new AuditProvider(injectorLike, ContextProviders.getApplicationContext(injectorLike));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public AuditProvider(InjectionContext injectorLike, Context context) {
        // The base validator is bound to the Services package, the same package read in
        // isAuditProviderIncluded.
        super(context, SdkConstants.SERVICES_PACKAGE);

        this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, __injectionContext);
        this.__injectionContext = new InjectionContext(0, injectorLike);
    }

    /**
     * Tries to create the provider client. If no provider in the services is available then logging calls do nothing.
     */
    @Override
    public ContentProviderClient openProvider() {
        // Returns null without calling the base class whenever the Services do not declare the
        // audit provider; callers must accept a null client.
        if (!isAuditProviderIncluded()) {
            return null;
        }

        return super.openProvider();
    }

    /**
     * True only when the Services package is installed and its application meta-data holds
     * "audit.provider.included" as true; a missing package, missing meta-data or missing key all
     * give false.
     */
    private boolean isAuditProviderIncluded() {
        if (packageManager == null) {
            return false;
        }

        try {
            // GET_META_DATA is needed; without it applicationInfo.metaData is not filled in and
            // the check would always be false.
            PackageInfo packageInfo = packageManager.get().getPackageInfo(SdkConstants.SERVICES_PACKAGE, PackageManager.GET_META_DATA);

            if (packageInfo == null || packageInfo.applicationInfo == null || packageInfo.applicationInfo.metaData == null) {
                return false;
            }

            return packageInfo.applicationInfo.metaData.getBoolean("audit.provider.included", false);
        } catch (PackageManager.NameNotFoundException e) {
            // Services are not installed
            return false;
        }
    }
}
