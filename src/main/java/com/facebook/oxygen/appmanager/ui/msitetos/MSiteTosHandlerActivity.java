/*
 * Handles an incoming link for the mobile-site terms flow, records consent and hands the link back
 * to the referring browser. onCreate marks the terms as accepted and asks MSiteTosManager to
 * recompute whether this handler stays enabled. It then reads redirect_url and id from extras or
 * the link query and logs them. It finishes early on old platforms, on missing parameters, on a
 * referrer not in the allowed list, or in restricted mode. Otherwise it may record a terms
 * acceptance and reopens the redirect in the referrer's browser without animation.
 */
package com.facebook.oxygen.appmanager.ui.msitetos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.url.FacebookUrlChecker;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.qe.api.QuickExperimentProvider;
import com.google.common.base.Splitter;

import java.util.regex.Pattern;

public class MSiteTosHandlerActivity extends AuditedFragment {
    /**
     * Splits the experiment's allowed-apps string on semicolons, trimming entries and dropping
     * empty ones; for example, " a ; ;b" gives [a, b].
     */
    private static final Splitter SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();
    private Provider<MSiteTosManager> tosManager;
    private Provider<AnalyticsLogger> analyticsLogger;
    private Provider<RestrictedModeController> restrictedMode;
    private Provider<TosManager> tosRecorder;
    private Provider<SharedPreferences> preferences;
    private Provider<ActivityNavigator> activityLauncher;
    private Provider<QuickExperimentProvider> qeProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Providers are fetched on each onCreate and scoped to this fragment.
        tosManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.MSITE_TOS_MANAGER_ID, this);
        analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this);
        restrictedMode = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this);
        tosRecorder = InjectorRegistry.getProvider(BindingIds.BindingKeys.TOS_MANAGER_ID, this);
        preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this);
        activityLauncher = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR_ID, this);
        qeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this);

        // The accepted flag is written before updateComponentState so that the state check can
        // read it.
        preferences.get().edit().putBoolean("/oxygen/app_manager/ui/msitetos/accepted", true).apply();
        tosManager.get().updateComponentState();
        // Below API 23 nothing further happens; shouldShowTos in the manager also returns false
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.finish();
            return;
        }
        Intent args = this.getIntent();
        String redirectUrl = getIntentParam(args, "redirect_url");
        String id = getIntentParam(args, "id");
        // The referrer comes from the browser application id extra. It decides both the allow
        // check and the package the redirect is sent to.
        String referrer = args.getStringExtra("com.android.browser.application_id");
        // Logging runs before validation, so rejected links are recorded too when the event is
        // sampled.
        logLinkEvent(id, referrer, redirectUrl);
        if (redirectUrl == null || id == null || !isAppAllowed(referrer)) {
            this.finish();
            return;
        }
        if (restrictedMode.get().isRestricted()) {
            this.finish();
            return;
        }
        // With the prompt flag on, a terms acceptance is recorded for the mobile-site subsystem
        // before redirecting.
        if (isTosEnabled()) {
            onInstallCancelled(id);
        }
        redirectToBrowser(redirectUrl, referrer);
    }

    private boolean isTosEnabled() {
        // Reads the prompt flag, defaulting to false.
        return qeProvider.get().getBoolean(0, 1, MSiteTosParams.tosPromptParam, false);
    }

    private void onInstallCancelled(String installId) {
        tosRecorder.get().recordAcceptance(TosSubsystem.MSITE_TOS, null);
    }

    private void logLinkEvent(String id, String referrer, String redirectUrl) {
        EventBuilder logger = analyticsLogger.get().log(MSiteTosEvents.paramsEvent);
        // Parameters are attached and sent only when the event is sampled.
        if (logger.isSampled()) {
            logger.addParam("id", id);
            logger.addParam("referrer", referrer);
            logger.addParam("redirect_url", redirectUrl);
            logger.log();
        }
    }

    private void redirectToBrowser(String redirectUrl, String referrer) {
        if (redirectUrl != null) {
            Uri uri = Uri.parse(redirectUrl);
            // The redirect must pass the checker's HTTP and host tests and its path must match the
            // experiment pattern. Otherwise the activity just finishes.
            if (FacebookUrlChecker.isHttpUri(uri) && FacebookUrlChecker.isFacebookUri(uri)) {
                if (isPathAllowed(uri.getPath())) {
                    // setPackage limits the intent to the referring browser's activities, so the
                    // link opens there and not in another handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                        .setPackage(referrer)
                        .addCategory("android.intent.category.BROWSABLE")
                        .putExtra("com.android.browser.application_id", referrer)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activityLauncher.get().startActivity(this, intent);
                }
            }
        }
        // Finishing and suppressing the transition happen on every path, including rejected
        // redirects.
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    private boolean isPathAllowed(String path) {
        // Pattern.matches requires the whole path to match the experiment's regex. For example,
        // /tos/.* accepts /tos/view but not /x/tos/view.
        return Pattern.matches(qeProvider.get().getString(0,
            0,
            MSiteTosParams.allowedPathParam,
            ""), path);
    }

    private boolean isAppAllowed(String referrer) {
        // The referrer must equal one entry exactly. A null referrer never matches, because the
        // splitter yields no null entries.
        return SPLITTER.splitToList(qeProvider.get().getString(0,
            0,
            MSiteTosParams.allowedAppsParam,
            "")).contains(referrer);
    }

    private static String getIntentParam(final Intent args, final String paramName) {
        // An intent extra takes precedence over a query parameter of the same name; for example,
        // an extra id=5 wins over ?id=7.
        final String result = args.getStringExtra(paramName);
        if (result == null) {
            return args.getData().getQueryParameter(paramName);
        }
        return result;
    }
}
