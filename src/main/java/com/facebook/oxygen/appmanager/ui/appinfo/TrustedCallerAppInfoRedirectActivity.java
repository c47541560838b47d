/*
 * Puts the app info screen behind a caller check. On create, it asks the verifier whether the
 * launching intent comes from a trusted caller. If so, it forwards the intent's action and
 * package_name extra to AppInfoActivity and finishes. Untrusted callers and a missing target
 * activity are reported as errors. Resume and pause log view and exit analytics events keyed by
 * the same action and package.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoBaseFragment;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.secure.intent.IntentLaunchers;
import com.facebook.bindings.BindingIds;

/**
 * Verifies the caller and redirects trusted callers to {@link AppInfoActivity}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TrustedCallerAppInfoRedirectActivity extends AuditedFragment
        implements AppInfoBaseFragment.SourceNameProvider {
    private final Provider<ErrorLogger> errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER);
    private final Provider<AppInfoAnalyticsLogger> analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_INFO_ANALYTICS_LOGGER);
    private final Provider<TrustedCallerVerifier> callerVerifier = InjectorRegistry.getProvider(BindingIds.BindingKeys.TRUSTED_CALLER_VERIFIER);

    @Override
    public String getSourceName() {
        return "TrustedCallerAppInfoRedirectActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verification runs before anything from the intent is forwarded. On failure the activity
        // finishes without launching anything.
        if (!isCallerTrusted()) {
            errorReporter.get().reportError(
                    "ShowAppInfo_REDIRECT_ACTIVITY_NOT_TRUSTED_CALLER",
                    "trusted caller verification failed");
            finish();
            return;
        }

        // Only the action and the package_name extra are copied; other extras on the incoming
        // intent are not forwarded, and either copied value may be null.
        Intent appInfoIntent = new Intent(this, AppInfoActivity.class);
        appInfoIntent.setAction(getRequestedAction());
        appInfoIntent.putExtra("package_name", getTargetPackage());

        // Only ActivityNotFoundException is caught. After a successful launch this activity is
        // finished here.
        try {
            IntentLaunchers.getInstance().getLauncher()
                    .launchActivity(appInfoIntent, this);
            finish();
        } catch (ActivityNotFoundException e) {
            errorReporter.get().reportError("ShowAppInfo_REDIRECT_APP_INFO_ACTIVITY_NOT_FOUND",
                    "App Info activity not found");
            finish();
        }
    }

    private boolean isCallerTrusted() {
        // The verifier decides from both the incoming intent and this activity.
        return callerVerifier.get().isTrustedCaller(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The context is rebuilt from the current intent on every resume.
        analyticsLogger.get().logEvent(
                AppInfoAnalyticsLogger.AppInfoEvents.EventType.VIEW,
                AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.ACTIVITY,
                "TrustedCallerAppInfoRedirectActivity",
                "window",
                buildAnalyticsContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsLogger.get().logEvent(
                AppInfoAnalyticsLogger.AppInfoEvents.EventType.EXIT,
                AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.ACTIVITY,
                "TrustedCallerAppInfoRedirectActivity",
                "window",
                buildAnalyticsContext());
    }

    private String getTargetPackage() {
        // Null when the extra is absent. The same value feeds the forwarded intent and the
        // analytics context.
        return this.getIntent().getStringExtra("package_name");
    }

    private String getRequestedAction() {
        return this.getIntent().getAction();
    }

    /**
     * Builds the analytics context for this screen.
     */
    private Extras buildAnalyticsContext() {
        // Action and package are read from the intent on each call, so the view and exit events of
        // one visit carry the same values.
        return new AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams()
                .setPackageName(getTargetPackage())
                .setAction(getRequestedAction())
                .build();
    }
}
