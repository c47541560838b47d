/*
 * Builds the fragments of the stub install flow and places each one into a single frame through a
 * fragment manager, tagging it so later calls can look it up again. The getOrCreate methods first
 * search by tag and return a fragment already present; otherwise they build one, attach it and
 * return it. Every fragment receives an AppDetails built from the preloaded app record for the
 * package, with its text resolved from string resources. Dependencies come from providers resolved
 * in an injection scope that the constructor creates.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentManager;

import com.facebook.ResourceIds;
import com.facebook.common.checks.Checks;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.appdetails.AppDetailsFragment;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosFragment;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.loading.LoadingFragment;
import com.facebook.oxygen.appmanager.ui.preloadedapps.BrandConfig;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.updateprogress.AutoStartLandingFragment;
import com.facebook.oxygen.appmanager.ui.updateprogress.UpdateProgressFragment;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Creates, attaches and looks up the fragments shown by the stub install flow.
 */
public class LandingFragmentFactory {

    private final Provider<Context> contextProvider;
    private final FragmentManager fragmentManager;
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<PreloadedAppManager> preloadedAppManagerProvider;

    /**
     * Child injection context, built from the caller's context, in which the three providers are
     * looked up.
     */
    private InjectionContext scope;
    /**
     * Set through setReferrer and read only by getOrCreateUpdateProgressFragment; it stays null
     * until set, and then no version name is put into the details.
     */
    private String referrer;

    public LandingFragmentFactory(
            InjectionContext appContext,
            FragmentManager fragmentManager) {
        this.scope = new InjectionContext(0, appContext);
        contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, scope);
        preloadedAppManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, scope);
        packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, scope);
        this.fragmentManager = fragmentManager;
    }

    /* Fragment creation methods */

    public EarlyTosFragment getOrCreateEarlyTosFragment(FlowParams flowParams) {
        // Returns the fragment already attached under the EarlyTosFragment tag, so a repeated call
        // does not replace it.
        EarlyTosFragment f = findEarlyTosFragment();
        if (f != null) {
            return f;
        }

        final String appPackage = flowParams.getPackageName();
        // The flow UUID goes to newInstance as the referrer argument, while the AppDetails itself
        // is built without a referrer.
        final String referrer = flowParams.getUuid();
        EarlyTosFragment fragment = EarlyTosFragment.newInstance(
                buildAppInfo(appPackage), referrer);
        attachFragment(fragment, "EarlyTosFragment");
        return fragment;
    }

    /**
     * No lookup by tag happens first, so each call builds a new fragment and replaces whatever the
     * frame holds.
     */
    public AppDetailsFragment getOrCreateAppDetailsFragment(
            Intent intent,
            FlowParams flowParams,
            String referrer,
            int error) {
        final String appPackage = flowParams.getPackageName();

        boolean hasBackButton = true;
        // getPackageInfo throws NameNotFoundException when the package is not installed, so until
        // the next step hasBackButton means the target is installed.
        try {
            packageManagerProvider.get().getPackageInfo(flowParams.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            hasBackButton = false;
        }
        // A back button is shown when requested or when the target app is not installed yet.
        if (intent.getBooleanExtra("show_back_navigation", false)
                || !hasBackButton) {
            // Example: target not installed and extra absent gives true; target installed and
            // extra absent gives false.
            hasBackButton = true;
        } else {
            hasBackButton = false;
        }
        // A missing extra defaults to false, so the regular theme is used.
        boolean isDialogTheme = intent.getBooleanExtra("use_dialog_style", false);

        AppDetailsFragment fragment =
                AppDetailsFragment.newInstance(
                        buildAppInfoWithReferrer(appPackage, referrer),
                        flowParams,
                        hasBackButton,
                        isDialogTheme,
                        error);
        attachFragment(fragment, "AppDetailsFragment");
        return fragment;
    }

    /**
     * Always creates a new fragment; no find method here uses its tag.
     */
    public AutoStartLandingFragment createAutostartLandingFragment(FlowParams flowParams) {
        AutoStartLandingFragment fragment =
                AutoStartLandingFragment.newInstance(flowParams, buildAppInfo(flowParams.getPackageName()));
        attachFragment(fragment, "AutostartLandingFragment");
        return fragment;
    }

    public UpdateProgressFragment getOrCreateUpdateProgressFragment(
            FlowParams flowParams, int title, boolean animateProgress) {
        UpdateProgressFragment uf = findUpdateProgressFragment();
        if (uf != null) {
            return uf;
        }
        final String appPackage = flowParams.getPackageName();
        // Uses the referrer field rather than a parameter, so setReferrer must run first for the
        // details to carry a referrer.
        UpdateProgressFragment fragment =
                UpdateProgressFragment.newInstance(
                        flowParams,
                        buildAppInfoWithReferrer(appPackage, referrer),
                        title,
                        animateProgress);
        attachFragment(fragment, "UpdateProgressFragment");
        // Called after attachFragment, whose executePendingTransactions has already added the
        // fragment to the manager.
        fragment.announceProgress();
        return fragment;
    }

    /**
     * Takes a bare package name instead of FlowParams, and the details carry no referrer.
     */
    public LoadingFragment getOrCreateLoadingScreenFragment(String appPackage) {
        LoadingFragment loadingFragment = findLoadingScreenFragment();
        if (loadingFragment != null) {
            return loadingFragment;
        }
        loadingFragment = LoadingFragment.newInstance(buildAppInfo(appPackage));
        attachFragment(loadingFragment, "LoadingScreenFragment");
        return loadingFragment;
    }

    /**
     * Each find method returns null when no fragment with that tag is in the manager. The cast
     * relies on attachFragment using each tag for only one fragment type.
     */
    public LoadingFragment findLoadingScreenFragment() {
        return (LoadingFragment) fragmentManager.findFragmentByTag("LoadingScreenFragment");
    }

    public UpdateProgressFragment findUpdateProgressFragment() {
        return (UpdateProgressFragment) fragmentManager.findFragmentByTag("UpdateProgressFragment");
    }

    public AppDetailsFragment findAppDetailsFragment() {
        return (AppDetailsFragment) fragmentManager.findFragmentByTag("AppDetailsFragment");
    }

    public EarlyTosFragment findEarlyTosFragment() {
        return (EarlyTosFragment) fragmentManager.findFragmentByTag("EarlyTosFragment");
    }

    protected void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    private AppDetails buildAppInfo(String appPackage) {
        return buildAppInfoWithReferrer(appPackage, null);
    }

    private AppDetails buildAppInfoWithReferrer(String appPackage, String referrer) {
        // The package must have a preloaded app record; otherwise the check fails with a message
        // naming the package.
        PreloadedApp mAppData = this.preloadedAppManagerProvider.get().getPreloadedApp(appPackage);
        Checks.checkNotNull(mAppData, StringUtils.format("PreloadedApp is null for package: %s", new Object[]{appPackage}));
        BrandConfig brandConfig = mAppData.brandConfig;
        // All display strings are resolved through the context from resource ids held by the
        // preloaded app and its brand config.
        AppDetails.AppDetailsBuilder builder = AppDetails.newBuilder().setPackageName(getString2(mAppData.nameResId)).setSubtitle(getString2(brandConfig.termsUrlRes)).setTitle(getString2(brandConfig.privacyUrlRes)).setVersionCode(brandConfig.logoRes).setIconResId(brandConfig.logoRes).setRank(brandConfig.logoRes).setTitleResId(mAppData.statusBarColor).setSummaryResId(mAppData.statusBarColor).setInstallerPackage(appPackage);
        // A resource id of 0 means none is set. For example, learnMoreRes 0 leaves the icon URL
        // null instead of calling getString with an invalid id.
        if (brandConfig.learnMoreRes > 0) {
            builder.setIconUrl(getString2(brandConfig.learnMoreRes));
        } else {
            builder.setIconUrl(null);
        }
        // Null when reached through buildAppInfo; in that case the version name is not set.
        if (referrer != null) {
            builder.setVersionName(referrer);
        }
        return builder.build();
    }

    private void attachFragment(InjectableFragment fragment, String tag) {
        // replace removes whatever fragment the frame holds, so only the most recently attached
        // one stays in that frame.
        this.fragmentManager.beginTransaction().replace(ResourceIds.IdRes.directinstall_fragment_frame, fragment, tag).commit();
        // commit only schedules the transaction. Running it now makes the fragment findable by tag
        // at once, so a getOrCreate call right after sees it instead of building a second one.
        this.fragmentManager.executePendingTransactions();
    }

    private String getString2(int strResId) {
        // An unknown id makes Context.getString throw Resources.NotFoundException.
        return contextProvider.get().getString(strResId);
    }
}
