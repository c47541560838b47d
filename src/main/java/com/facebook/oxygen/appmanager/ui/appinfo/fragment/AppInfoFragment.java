/*
 * Shows one supported package's name, icon, developer, description, version, address and contact
 * email, and offers an app-list button for the app manager's own package. newInstance puts the
 * PackageInfo and the button flag into arguments. onCreate validates them and looks up the
 * package's fixed resources, which onCreateView then binds into the layout. Click listeners in
 * this package log an event and call back into sendEmail or notifyAppListButtonClicked, and
 * launches go through a wrapper that logs failures instead of throwing.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.appinfo.AppInfoPackageResources;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.secure.intent.IntentLaunchers;

/** The fragment for app information. */
public class AppInfoFragment extends AppInfoBaseFragment {

  private final Provider<Context> contextProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this);
  private final Provider<ErrorLogger> errorReporterProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<PackageManager> packageManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  /**
   * Set in onCreate from the package-resources map keyed by package name; onCreateView and the
   * email methods dereference it, so they rely on onCreate having run.
   */
  private AppInfoPackageResources.PackageResConstants resources;

  private PackageInfo packageInfo;

  private boolean canShowAppListButton = false;
  /**
   * Held only in a field, not in the arguments, so a fragment rebuilt by the system has a null
   * listener until setListener is called again.
   */
  private AppListButtonListener listener = null;

  public static AppInfoFragment newInstance(
      final PackageInfo packageInfo,
      final boolean canShowAppListButton,
      final AppListButtonListener listener) {
    final AppInfoFragment fragment = new AppInfoFragment();
    final Bundle args = new Bundle();
    args.putParcelable("extra_package_info", packageInfo);
    args.putBoolean("can_show_app_list_button", canShowAppListButton);
    fragment.setArguments(args);
    fragment.setListener(listener);
    return fragment;
  }

  @Override
  public Extras getAnalyticsEvent() {
    // Relies on onCreate having set packageInfo.
    return new AppInfoEventParams().setPackageName(packageInfo.packageName).build();
  }

  public void setListener(final AppListButtonListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle bundle = getArguments();
    // Missing arguments, a missing PackageInfo, or a package absent from PACKAGE_RESOURCES each
    // fail fast with IllegalArgumentException, so later methods can assume resources and
    // packageInfo are set.
    if (bundle == null) {
      throw new IllegalArgumentException("No arguments were provided to fragment");
    }

    final PackageInfo packageInfo = bundle.getParcelable("extra_package_info");
    if (packageInfo == null) {
      throw new IllegalArgumentException("No package-info was provided to fragment");
    }
    final AppInfoPackageResources.PackageResConstants resources =
        AppInfoPackageResources.PACKAGE_RESOURCES.get(packageInfo.packageName);
    if (resources == null) {
      throw new IllegalArgumentException("Package provided to fragment is not supported");
    }
    this.resources = resources;

    this.packageInfo = packageInfo;

    // Defaults to false when the key is absent.
    this.canShowAppListButton = bundle.getBoolean("can_show_app_list_button", false);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    final View view = inflater.inflate(ResourceIds.LayoutRes.app_info_fragment, container, false);

    DebugLogger.debug("AppInfoFragment", "Show fragment for package %s", packageInfo.packageName);

    final TextView titleView = (TextView) findView(view, ResourceIds.IdRes.app_name);
    final TextView developerView = (TextView) findView(view, ResourceIds.IdRes.app_developer);
    final ImageView imageView = (ImageView) findView(view, ResourceIds.IdRes.app_icon);
    final TextView descriptionView = (TextView) findView(view, ResourceIds.IdRes.app_about_descr);
    final TextView versionView = (TextView) findView(view, ResourceIds.IdRes.app_version);
    final TextView contactEmailView =
        (TextView) findView(view, ResourceIds.IdRes.app_developer_email);
    final TextView developerAddressView =
        (TextView) findView(view, ResourceIds.IdRes.app_developer_address);
    final Button appListButton = (Button) findView(view, ResourceIds.IdRes.app_list_button);

    developerView.setText(resources.mDeveloperName);
    descriptionView.setText(resources.mAppDescriptionResId);
    versionView.setText(packageInfo.versionName);
    developerAddressView.setText(resources.mContactAddress);

    // Without applicationInfo, the title and icon keep whatever the layout defines.
    if (packageInfo.applicationInfo != null) {
      titleView.setText(
          packageManagerProvider.get().getApplicationLabel(packageInfo.applicationInfo));
      imageView.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManagerProvider.get()));
    }

    setupContactEmail(contactEmailView);
    setupAppListButton(appListButton);

    return view;
  }

  /**
   * Null until onCreate has run.
   */
  public PackageInfo getPackageInfo() {
    return packageInfo;
  }

  @SuppressLint("BadMethodUse-java.lang.String.length")
  private void setupContactEmail(final TextView contactEmailView) {
    // mDeveloperEmail is a string resource id; the text is set only when the resolved string is
    // non-empty, but the click listener is attached either way.
    final String email = contextProvider.get().getString(resources.mDeveloperEmail);
    if (!StringUtils.isEmpty(email)) {
      contactEmailView.setText(email);
    }
    contactEmailView.setOnClickListener(new ContactEmailClickListener(this));
  }

  // Visible within package for access from the click listener.
  /* package */ final void sendEmail() {
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SENDTO);
    // NEW_TASK keeps the launch from depending on the injected Context being an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The resolved address becomes the opaque part after the mailto scheme, so the launch targets
    // apps that handle SENDTO for that address.
    intent.setData(
        new Uri.Builder()
            .scheme("mailto")
            .opaquePart(contextProvider.get().getString(resources.mDeveloperEmail))
            .build());
    launchActivity(intent);
  }

  private void setupAppListButton(final Button appListButton) {
    // The button becomes visible only when the flag is true and the package is the app manager
    // itself; otherwise its layout visibility is left unchanged, while the click listener is
    // attached in both cases.
    if (canShowAppListButton && SdkConstants.APP_MANAGER_PACKAGE.equals(packageInfo.packageName)) {
      appListButton.setVisibility(View.VISIBLE);
    }
    appListButton.setOnClickListener(new AppListButtonClickListener(this));
  }

  // Visible within package for access from the click listener.
  /* package */ final void notifyAppListButtonClicked() {
    // Null when no listener was passed or after recreation, in which case a click is only logged.
    if (listener != null) {
      listener.onAppListButtonClicked();
    }
  }

  @SuppressLint("CatchGeneralException")
  private void launchActivity(final Intent intent) {
    // Failures never propagate: a missing handler is only warned about, while any other Throwable
    // is also reported through the error logger.
    try {
      IntentLaunchers.getInstance().getLauncher().launchActivity(intent, contextProvider.get());
    } catch (final ActivityNotFoundException e) {
      DebugLogger.warn("AppInfoFragment", e, "No supporting activity");
    } catch (final Throwable e) {
      DebugLogger.error("AppInfoFragment", e, "Failed to launch activity");
      errorReporterProvider.get().logError("AppInfoFragment", e);
    }
  }

  @Override
  public String getScreenName() {
    return "AppInfoFragment";
  }

  /**
   * Callback for the app-list button, passed to newInstance or set through setListener.
   */
  public interface AppListButtonListener {
    void onAppListButtonClicked();
  }
}
