/*
 * Reads request parameters from the launching intent's data URI and routes the user to one of
 * several outcomes. handleIntent parses the URI into a GatewayParams holder and rejects a missing
 * package name or one outside the first-party set. It then checks a JSON config: a match sends the
 * user to Google Play. Otherwise an installed package is opened through its launcher intent, and a
 * package that is not installed opens the stub install screen with the tracking parameters. Each
 * routed outcome logs a sampled structured event, and every branch ends by calling finish or
 * finishAndRemoveTask.
 */
package com.facebook.oxygen.appmanager.thirdpartygateway;

import config.ConfigReader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;

import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics.structuredlogger.events.ThirdPartyGatewayEvent;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.packagemanager.PackageManagerDetour;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.appmanager.ui.landing.StubRedirectManager;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.version.AppVersionInfoProvider;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.sdk.app.stub.contract.PreloadedStubContract;
import com.facebook.preloads.platform.common.util.json.JsonPackageMatcher;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.config.JsonConfigProvider;
import com.facebook.secure.intent.IntentLaunchers;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Optional;

import org.json.JSONException;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ThirdPartyGatewayActivity extends AuditedFragment {
    /**
     * Dependencies are held as providers created at construction; each get() is only called inside
     * the branch that needs that dependency.
     */
    private final Provider<PackageManager> packageManager =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER);

    private final Provider<LauncherIntentProvider> defaultIntentResolver =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.LAUNCHER_INTENT_PROVIDER_ID);
    private final Provider<StubRedirectManager> stubRedirectManager =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.STUB_REDIRECT_MANAGER);

    private final Provider<ActivityNavigator> installLauncher =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR);

    private final Provider<ErrorLogger> errorReporter =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER);
    private final Provider<StructuredLogger> structuredLogger =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID);

    private final Provider<AppVersionInfoProvider> appInfoProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_VERSION_INFO_PROVIDER);

    private final Provider<JsonConfigProvider> jsonProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.JSON_CONFIG_PROVIDER);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    /**
     * Mutable holder for the URI query parameters. A field is null when its parameter is absent,
     * and every field is null when the intent has no data URI.
     */
    private static class GatewayParams {
        public String packageName;
        public String utmSource;
        public String utmCampaign;
        public String utmContent;
        public String utmTerm;
        public String utmId;
        public String impressionId;
        public String customData;
        public String utmMedium;
    }

    /**
     * Handles the launch of this activity and redirects to Play Store, launches the installed
     * package, triggers an install or finishes without action depending on the parameters.
     */
    private void handleIntent() {
        ThirdPartyGatewayActivity.GatewayParams params = null;
        // params is still null at this point, so logEvent records the start event with every
        // request field and the referrer as empty strings.
        logEvent("start", params);
        params = parseGatewayParams();
        String packageName = params.packageName;
        // Covers both an absent package_name parameter and an absent URI, because
        // parseGatewayParams leaves packageName null in either case.
        if (StringUtils.isNullOrEmpty(packageName)) {
            errorReporter.get().reportError(
                    "ThirdPartyGatewayActivity_MISSING_PACKAGE_NAME", "No package name provided");
            finish();
            return;
        }

        // Only packages in the first-party set go further. Any other package ends the activity
        // without logging a structured event.
        if (!isFirstPartyPackage(packageName)) {
            // Only a truncated prefix of the package name is reported.
            errorReporter.get().reportError(
                    "ThirdPartyGatewayActivity_NOT_FIRST_PARTY",
                    packageName.substring(0, Math.min(packageName.length(), 50)));
            finish();
            return;
        }

        try {
            // The config is checked before the install state, so a matching package always goes to
            // Play, even if it is installed. A JSONException ends the activity instead of falling
            // through to the install checks.
            if (JsonPackageMatcher.matches(ConfigReader.read(jsonProvider.get()), packageName)) {
                logEvent("redirect_to_play", params);
                redirectToPlay(packageName);
                finish();
                return;
            }
        } catch (JSONException e) {
            errorReporter.get().reportException("ThirdPartyGatewayActivity_JSON_SERIALIZATION", e);
            finish();
            return;
        }

        // Only reached for a first-party package that the config did not match.
        if (isAppInstalled(packageName)) {
            logEvent("open_installed_app", params);
            openInstalledApp(packageName);
        } else {
            logEvent("launch_stub", params);
            launchStubInstall(packageName, params);
        }
    }

    /**
     * Opens the package's launcher activity. If no launcher intent resolves, it falls back to the
     * Play redirect and finishes.
     */
    private void openInstalledApp(String packageName) {
        Optional<Intent> defaultActivityIntentOptional =
                defaultIntentResolver.get().resolveLauncherIntent(packageName);
        if (!defaultActivityIntentOptional.isPresent()) {
            errorReporter.get().reportError(
                    "ThirdPartyGatewayActivity_INSTALLED_APP_REDIRECT_FAILED",
                    "Failed to resolve default activity.");
            redirectToPlay(packageName);
            finish();
            return;
        }

        Intent defaultActivityIntent = defaultActivityIntentOptional.get();
        // setFlags replaces any flags the resolver set. Together these two flags start the target
        // in a new task, separate from this activity's task.
        defaultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Bundle options = ActivityOptionsCompat
                .makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .toBundle();
        // The options bundle carries the fade-in and fade-out animation for the transition.
        IntentLaunchers.getInstance().getTrustedLauncher().launchActivity(defaultActivityIntent, options, this);
        // Removes this activity's task as well as finishing it, so no empty task is left behind
        // the launched app.
        finishAndRemoveTask();
    }

    /**
     * A package counts as installed only if it is found and its versionCode is above 1. For
     * example, versionCode 1 returns false and leads to the stub install path, and so does
     * NameNotFoundException.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            PackageInfo packageInfo = PackageManagerDetour.getPackageInfo(
                    packageManager.get(),
                    packageName,
                    PackageManager.GET_META_DATA,
                    7762923);
            return packageInfo.versionCode > 1;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void redirectToPlay(String packageName) {
        stubRedirectManager.get().redirectToGooglePlay(this, packageName, "ThirdPartyGatewayActivity");
    }

    /**
     * Membership check against the shared first-party package set.
     */
    private static boolean isFirstPartyPackage(String packageName) {
        return FirstPartyPackages.firstPartyPackages.contains(packageName);
    }

    /**
     * Launch Stub Installation of the package.
     */
    protected void launchStubInstall(String packageName, ThirdPartyGatewayActivity.GatewayParams params) {
        // Forwards every parsed tracking parameter under fixed extra keys, including null ones.
        // The method type marks this as a third-party gateway launch.
        Intent intent = new Intent();
        intent.setClass(this, StubInstallActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("utm_medium", params.utmMedium);
        intent.putExtra("utm_source", params.utmSource);
        intent.putExtra("utm_campaign", params.utmCampaign);
        intent.putExtra("utm_content", params.utmContent);
        intent.putExtra("utm_term", params.utmTerm);
        intent.putExtra("utm_id", params.utmId);
        intent.putExtra("impression_id", params.impressionId);
        intent.putExtra("custom_data", params.customData);
        intent.putExtra("method_type",
                PreloadedStubContract.MethodType.THIRD_PARTY_GATEWAY.toString());
        installLauncher.get().startOwnActivity(this, intent);
        finish();
    }

    private ThirdPartyGatewayActivity.GatewayParams parseGatewayParams() {
        final ThirdPartyGatewayActivity.GatewayParams params = new ThirdPartyGatewayActivity.GatewayParams();
        // Without a data URI, the error is reported and an all-null holder is returned, which
        // handleIntent then rejects as missing a package name.
        Uri uri = getIntent().getData();
        if (uri == null) {
            errorReporter.get().reportError(
                    "ThirdPartyGatewayActivity_MISSING_EXTRAS", "No uri provided");
            return params;
        }
        // getQueryParameter returns the decoded first value of a repeated parameter, and null when
        // the parameter is absent.
        params.packageName = uri.getQueryParameter("package_name");
        params.utmSource = uri.getQueryParameter("utm_source");
        params.utmCampaign = uri.getQueryParameter("utm_campaign");
        params.utmContent = uri.getQueryParameter("utm_content");
        params.utmTerm = uri.getQueryParameter("utm_term");
        params.impressionId = uri.getQueryParameter("impression_id");
        params.utmId = uri.getQueryParameter("utm_id");
        params.customData = uri.getQueryParameter("custom_data");
        params.utmMedium = uri.getQueryParameter("utm_medium");
        return params;
    }

    /**
     * getReferrer exists only from API 22 on, so older devices report a null referrer host.
     */
    private String getReferrerHost() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? referrerHost() : null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private String referrerHost() {
        // Null when no referrer is known; otherwise only the host part is kept.
        final Uri uri = getReferrer();
        return uri == null ? null : uri.getHost();
    }

    private void logEvent(
            String event, ThirdPartyGatewayActivity.GatewayParams additionalParam) {

        ThirdPartyGatewayEvent thirdPartyGatewayEvent =
                ThirdPartyGatewayEvent.Factory.create(this.structuredLogger.get());
        // Unsampled events return here, before any version lookup or referrer work is done.
        if (!thirdPartyGatewayEvent.isSampled()) {
            return;
        }

        final AppVersionInfoProvider.VersionInfo appInfo = this.appInfoProvider.get().getVersionInfo();

        String referrerHost = getReferrerHost();

        // When params is null, every request field and the referrer are empty strings. When params
        // is present, absent parameters pass through as null. Version and device fields are set in
        // both cases.
        thirdPartyGatewayEvent.setEvent(event)
                .setPackageName(additionalParam == null ? "" : additionalParam.packageName)
                .setReferrer(additionalParam == null ? "" : referrerHost)
                .setUtmSource(additionalParam == null ? "" : additionalParam.utmSource)
                .setUtmCampaign(additionalParam == null ? "" : additionalParam.utmCampaign)
                .setUtmContent(additionalParam == null ? "" : additionalParam.utmContent)
                .setUtmTerm(additionalParam == null ? "" : additionalParam.utmTerm)
                .setUtmId(additionalParam == null ? "" : additionalParam.utmId)
                .setImpressionId(additionalParam == null ? "" : additionalParam.impressionId)
                .setCustomData(additionalParam == null ? "" : additionalParam.customData)
                .setVersionName(appInfo.versionName)
                .setVersionCode(appInfo.versionCode)
                .setBuildName(appInfo.buildName)
                .setBuildCode(appInfo.buildCode)
                .setDeviceModel(Build.MODEL)
                .setDeviceBrand(Build.BRAND)
                .setDeviceManufacturer(Build.MANUFACTURER)
                .log();
    }
}
