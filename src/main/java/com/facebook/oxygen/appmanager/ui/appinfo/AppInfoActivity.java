/*
 * Shows, as fragments stacked in one frame, the details of a first-party managed package, a list
 * of such packages, an error page, or a package's update preferences. onCreate and list selections
 * pass the requested package through getValidatedPackageInfo. A valid package goes to the view
 * model and a details fragment, and an invalid one goes to the error fragment. Page changes made
 * here go through showFragment, which commits synchronously and then refreshes the title and
 * settings icon from the fragment last in the fragment manager. A back-stack listener reselects
 * the package of a details page revealed by going back, and an asynchronous check refreshes the
 * settings icon when the view model's verification finishes.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoBaseFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoErrorFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoListFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoUpdatePreferencesFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppInfoViewModel;
import com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppInfoViewModelFactory;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.List;

/**
 * Activity responsible for displaying either a list of managed FB-owned packages, or details
 * of a particular FB-owned managed package.
 */
public class AppInfoActivity extends AuditedFragment implements
    AppInfoFragment.AppListButtonListener, AppInfoBaseFragment.SourceNameProvider, AppInfoListFragment.Listener {

  /**
   * Also used as the analytics source name and log tag by the button listeners and the
   * managed-status callback in this package.
   */
  static final String TAG = "AppInfoActivity";

  private static final String APP_INFO_FRAGMENT_TAG = "AppInfoFragment";
  private static final String APP_INFO_ERROR_FRAGMENT_TAG = "AppInfoErrorFragment";
  private static final String APP_INFO_LIST_FRAGMENT_TAG = "AppInfoListFragment";
  /**
   * Package-visible so SettingsButtonListener can push the preferences page under this tag;
   * showFragment also uses the tag as the back-stack entry name.
   */
  static final String APP_INFO_UPDATE_PREF_FRAGMENT_TAG = "AppInfoUpdatePreferencesFragment";

  /**
   * Intent extra carrying the name of the package to show.
   */
  static final String PACKAGE_NAME_EXTRA_KEY = "package_name";

  /**
   * Package-visible because the back and settings button listeners log their clicks through it,
   * calling get() at click time.
   */
  final Provider<AppInfoAnalyticsLogger> analyticsLogger =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_ANALYTICS_LOGGER, this);
  private final Provider<FirstPartyPackageChecker> packageChecker =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, this);
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<PackageEnumerator> packageEnumerator =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);
  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<FluentCallbacks> taskExecutor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
  private final Provider<AppInfoViewModelFactory> viewModelFactory =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_VIEW_MODEL_FACTORY, this);

  /**
   * Created in onCreate before any package is selected; selectPackage, loadManagedStatus and the
   * settings icon check all read it, so none of them may run before onCreate.
   */
  private AppInfoViewModel viewModel;

  @Override
  @SuppressLint("EndpointWithoutSwitchOff")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the back arrow, settings icon and title lookups below;
    // otherwise they find nothing and are skipped.
    setContentView(R.layout.app_info_activity);

    // Scoped to this activity, so the same view model instance survives configuration changes.
    viewModel = new ViewModelProvider(this, viewModelFactory.get()).get(AppInfoViewModel.class);

    setupBackButton();

    // Get the input package name and check if it's a valid, managed package
    String packageName = getPackageNameFromIntent();
    DebugLogger.debug(TAG, "Package name received from intent: %s", packageName);

    // Null covers four cases: a missing extra, an uninstalled package, a package without a
    // first-party signature, or a package without an entry in AppInfoPackageResources.
    PackageInfo packageInfo = getValidatedPackageInfo(packageName);
    if (packageInfo == null) {
      showErrorFragment(packageName);
    } else {
      // The settings button is bound to this package before the page is shown, because
      // showFragment's header refresh can make the icon visible.
      setupSettingsButton(packageInfo);
      showPackageInfo(packageInfo);
    }

    // Registered after the first page is shown; that first page uses replace and adds no
    // back-stack entry.
    getSupportFragmentManager().addOnBackStackChangedListener(new BackStackListener());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // true adds the launch intent's package name, which stays the originally requested package
    // even after another one is picked from the list.
    Extras params = buildAnalyticsContext(true);
    analyticsLogger.get().logEvent(
        AppInfoAnalyticsLogger.AppInfoEvents.EventType.VIEW,
        AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.ACTIVITY,
        TAG,
        "window",
        params);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Extras params = buildAnalyticsContext(true);
    analyticsLogger.get().logEvent(
        AppInfoAnalyticsLogger.AppInfoEvents.EventType.EXIT,
        AppInfoAnalyticsLogger.AppInfoEvents.ComponentType.ACTIVITY,
        TAG,
        "window",
        params);
  }

  @Override
  public void onPackageSelected(String packageName) {
    PackageInfo packageInfo = getValidatedPackageInfo(packageName);
    if (packageInfo == null) {
      showErrorFragment(packageName);
    } else {
      setupSettingsButton(packageInfo);
      showPackageInfo(packageInfo);
    }
  }

  @Override
  public void onAppListButtonClicked() {
    showAppListFragment();
  }

  /**
   * Extract the package's name from the launch intent.
   */
  private String getPackageNameFromIntent() {
    // getStringExtra returns null when the intent carries no such extra.
    return getIntent().getStringExtra(PACKAGE_NAME_EXTRA_KEY);
  }

  /**
   * Setup the back button in the surface title
   */
  private void setupBackButton() {
    ImageView backArrow = (ImageView) findViewById(R.id.app_info_back_arrow);
    if (backArrow != null) {
      backArrow.setOnClickListener(new BackButtonListener(this));
    }
  }

  /**
   * Both steps read the top fragment, so callers must run this only after pending transactions
   * have executed.
   */
  private void refreshHeader() {
    // 1. Update the surface title based on the current shown Fragment
    updateSurfaceTitle();

    // 2. Update the SettingsButton visibility based on the current shown Fragment, only on the page that contains it
    // AND if the view model allows it
    updateSettingsIconVisibility();
  }

  private void setupSettingsButton(PackageInfo packageInfo) {
    ImageView settingsIcon = (ImageView) findViewById(R.id.app_info_settings_icon);
    if (settingsIcon != null) {
      settingsIcon.setOnClickListener(new SettingsButtonListener(this, packageInfo));
    }
  }

  private void updateSurfaceTitle() {
    TextView title = (TextView) findViewById(R.id.app_info_surface_title);
    Fragment current = getTopFragment();

    // Nothing changes when no fragment is present or when the layout has no title view.
    if (current == null || title == null) {
      return;
    }

    if (current instanceof AppInfoUpdatePreferencesFragment) {
      title.setText(getString(R.string.appmanager_app_info_settings_surface_title));
      title.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE, unlike GONE, keeps the title's space in the header layout on the other pages.
      title.setVisibility(View.INVISIBLE);
    }
  }

  private void showPackageInfo(PackageInfo packageInfo) {
    // Selected before the fragment is shown, so the view model already holds this package when
    // showFragment refreshes the settings icon.
    selectPackage(packageInfo);
    // True when at most one fragment exists: a direct launch has 0 fragments and gives true; a
    // pick from the list opened over a details page sees 2 fragments and gives false.
    boolean launchableOnly = getSupportFragmentManager().getFragments().size() <= 1;
    Fragment fragment = AppInfoFragment.newInstance(packageInfo, launchableOnly, this);
    showFragment(fragment, APP_INFO_FRAGMENT_TAG);

    // Set the activity title based on the display name of the package.
    setActivityTitle(packageInfo);
  }

  private void setActivityTitle(PackageInfo packageInfo) {
    PackageManager pm = packageManager.get();
    // The window title is the application label read from the package's ApplicationInfo.
    setTitle(pm.getApplicationLabel(packageInfo.applicationInfo));
  }

  private void showErrorFragment(String packageName) {
    AppInfoErrorFragment fragment = AppInfoErrorFragment.newInstance(packageName);
    showFragment(fragment, APP_INFO_ERROR_FRAGMENT_TAG);
  }

  private void showAppListFragment() {
    AppInfoListFragment fragment = AppInfoListFragment.create(this);
    showFragment(fragment, APP_INFO_LIST_FRAGMENT_TAG);
  }

  /* package */ void showFragment(Fragment fragment, String tag) {
    // Counted before the transaction, so a count of zero marks the activity's first page.
    final int numFragments = getSupportFragmentManager().getFragments().size();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    if (numFragments == 0) {
      // Starting show page. No pop animations
      transaction.replace(R.id.app_info_fragment_frame, fragment, tag);
    } else {
      // Later pages animate in and join the back stack
      transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        .add(R.id.app_info_fragment_frame, fragment, tag).addToBackStack(tag);
    }

    transaction.commit();
    // Executes the commit now, so getFragments and getTopFragment already include the new fragment
    // when the header is refreshed below.
    getSupportFragmentManager().executePendingTransactions();
    // Sends a view-focused accessibility event for the back arrow after each page change made
    // here.
    focusBackArrow();
    refreshHeader();
  }

  private void focusBackArrow() {
    ImageView backArrow = (ImageView) findViewById(R.id.app_info_back_arrow);
    if (backArrow != null) {
      backArrow.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
  }

  /**
   * The checks run in order and stop at the first failure, which logs a warning under its own key
   * and returns null; the checks after the lookup use the installed PackageInfo's own packageName.
   */
  private PackageInfo getValidatedPackageInfo(String packageName) {
    // Verify it has a valid package name
    if (StringUtils.isEmpty(packageName)) {
      errorReporter.get()
          .logWarning("ShowAppInfo_MISSING_PACKAGE_NAME", "package name missing from intent");
      return null;
    }

    // See if the package is installed
    PackageInfo packageInfo;
    try {
      // Requests the package's signatures along with its info; a missing package surfaces as
      // NameNotFoundException.
      packageInfo = packageManager.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException name_not_found) {
      errorReporter.get()
          .logWarning("ShowAppInfo_PACKAGE_NOT_INSTALLED",
              StringUtils.format("package %s is not installed", new Object[]{packageName}));
      return null;
    }

    // See if the package is included in the managed list
    if (!isManagedPackage(packageInfo.packageName)) {
      errorReporter.get()
          .logWarning("ShowAppInfo_PACKAGE_NOT_MANAGED",
              StringUtils.format("package %s is not managed", new Object[]{packageInfo.packageName}));
      return null;
    }

    // See if we have hard-coded content in AppInfoPackageResources.java corresponding to that package
    if (!AppInfoPackageResources.PACKAGE_RESOURCES.containsKey(packageInfo.packageName)) {
      errorReporter.get()
          .logWarning("ShowAppInfo_NO_CONTENT_FOR_FIRST_PARTY_PACKAGE",
              StringUtils.format("first-party package %s does not have hard-coded content",
                  new Object[]{packageInfo.packageName}));
      return null;
    }
    return packageInfo;
  }

  private Fragment getTopFragment() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    // With no fragments, lastIndex is -1 and null is returned, which callers treat as nothing to
    // update.
    int lastIndex = fragments.size() - 1;
    return lastIndex >= 0 ? fragments.get(lastIndex) : null;
  }

  /**
   * Only show the settings button on the package details page if the view model allows it.
   */
  /* package */ final void updateSettingsIconVisibility() {
    boolean visible;

    ImageView icon = (ImageView) findViewById(R.id.app_info_settings_icon);
    Fragment current = getTopFragment();

    if (current == null || icon == null) {
      return;
    }

    // The icon is visible only when the details page is on top and the view model allows it; every
    // other page gets GONE.
    visible = (current instanceof AppInfoFragment && viewModel.isAllowed());
    if (visible) {
      icon.setVisibility(View.VISIBLE);
    } else {
      icon.setVisibility(View.GONE);
    }
  }

  private boolean isManagedPackage(String packageName) {
    // A package counts as managed when FirstPartyPackageChecker accepts the signature hash that
    // PackageEnumerator reports for it.
    String signatureHash = packageEnumerator.get().getSignatureHash(packageName);
    return packageChecker.get().isFirstPartySignature(signatureHash);
  }

  /* package */ Extras buildAnalyticsContext(boolean includePackageName) {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    int fragmentsCount = fragments.size();
    AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams params =
        new AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams();
    // Describes the current navigation: with a details page and then a preferences page stacked,
    // the count is 2, the current name is the preferences page's and the previous name is the
    // details page's.
    params.setFragmentsCount(fragmentsCount);
    if (fragmentsCount > 0) {
      params.setCurrentFragment(getFragmentName(fragments.get(fragmentsCount - 1)));
    }
    if (fragmentsCount > 1) {
      params.setPrevFragment(getFragmentName(fragments.get(fragmentsCount - 2)));
    }
    if (includePackageName) {
      params.setPackageName(getPackageNameFromIntent());
    }
    return params.build();
  }

  private static String getFragmentName(Fragment fragment) {
    // Pages extending AppInfoBaseFragment report their screen name; any other fragment falls back
    // to its fragment-manager tag.
    return fragment instanceof AppInfoBaseFragment
        ? ((AppInfoBaseFragment) fragment).getScreenName()
        : fragment.getTag();
  }

  // Sets the accessibility importance flags for the majority of fragment views based on which
  // fragment is currently in use
  private void updateAccessibilityImportance() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    int fragmentsCount = fragments.size();

    // Later pages are added over earlier ones, so the previous page's views stay in the frame. The
    // top page is marked important, and the page directly below is hidden together with its
    // descendants.
    if (!fragments.isEmpty()) {
      setImportantForAccessibility(fragments.get(fragments.size() - 1), true);
    }
    if (fragmentsCount > 1) {
      setImportantForAccessibility(fragments.get(fragmentsCount - 2), false);
    }
  }

  private static void setImportantForAccessibility(Fragment fragment, boolean important) {
    // Fragments without a created view are skipped.
    View view = fragment != null ? fragment.getView() : null;
    if (view == null) {
      return;
    }
    view.setImportantForAccessibility(important
        ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
  }

  // Checks asynchronously whether the package is managed, then refreshes the settings icon.
  protected void loadManagedStatus() {
    IsManagedCallback isManagedCallback = new IsManagedCallback(this);
    // Runs the view model's verification future through FluentCallbacks under the key
    // is_managed_package, bound to this activity's lifecycle; on success IsManagedCallback
    // recomputes the settings icon's visibility.
    taskExecutor.get().createBuilder(viewModel.verifyFirstPartyAsync())
      .forKey("is_managed_package")
      .bindLifecycle(this)
      .removingOnComplete()
      .useExecutorService()
      .subscribe(isManagedCallback);
  }

  // Selects the package information to highlight on this page
  private void selectPackage(PackageInfo packageInfo) {
    // Each selection starts its own managed check under the same key.
    viewModel.setPackage(packageInfo);
    loadManagedStatus();
  }

  @Override
  public String getSourceName() {
    // Reports the activity's tag as its source name.
    return TAG;
  }

  /**
   * Refreshes the selected package, the header and the accessibility flags whenever the back
   * stack changes.
   */
  class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    /**
     * Fires both when showFragment pushes a page and when back pops one. Example: details A, then
     * the list, then details B selects B. Pressing back twice reveals A again, and this handler
     * rebinds the settings button and the view model to A.
     */
    @Override
    public void onBackStackChanged() {
      // If the details page is on top, select its package again
      Fragment topFragment = getTopFragment();
      if (topFragment instanceof AppInfoFragment) {
        PackageInfo packageInfo = ((AppInfoFragment) topFragment).getPackageInfo();
        // Cast top fragment to info fragment, then update
        setupSettingsButton(packageInfo);
        selectPackage(packageInfo);
      }

      // The header and accessibility flags are refreshed on every back-stack change, whatever page
      // is on top.
      refreshHeader();
      updateAccessibilityImportance();
    }
  }
}
