/*
 * Fetches remote details for one app and shows a child loading, error or ready fragment in a
 * container, depending on a four-value state. newInstance puts the PackageInfo and the app-list
 * flag into a bundle and keeps the listener in a field. b() reads the bundle back and rejects
 * missing values. Each m() call runs updateState. On INIT, updateState starts the fetch, moves to
 * LOADING and shows the loader. The other states only show their matching child. The fetch result
 * goes to an AppDetailsCallback that holds this fragment, and state and appInfo are
 * package-visible.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.R;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoData;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoHost;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.AppInfoLoader;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.BaseAppInfoFragment;
import com.facebook.oxygen.appmanager.ui.appinfo.fragment.ReadyAppInfoFragment;
import com.facebook.oxygen.common.datafetcher.DataFetcher;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.logging.StateBundle;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.util.locale.LocaleUtils;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.Iterables;

import java.util.Locale;
import java.util.Objects;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class RemoteAppInfoFragment extends BaseAppInfoFragment implements AppInfoHost, AppInfoLoader {

  /**
   * Only updateState changes the state in this class, and only from INIT to LOADING; nothing here
   * sets READY or ERROR.
   */
  enum State {
    INIT,
    LOADING,
    READY,
    ERROR
  }

  /**
   * Fallback for fetchAppDetails when x() returns null, so the locale lookup always has a context.
   */
  private final Context context = ServiceLocator.getApplicationContext();
  final Lazy<ErrorLogger> errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);
  private final Lazy<DataFetcher> dataFetcher = InjectorRegistry.getLazy(BindingIds.BindingKeys.DATA_FETCHER);
  final Lazy<NetworkExceptionManager> networkExceptionManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER);
  private final Lazy<AppDetailsProvider> appDetailsProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_DETAILS_PROVIDER);

  private PackageInfo packageInfo;
  /**
   * Must be non-null whenever state is READY, because showReadyFragment passes it through
   * Objects.requireNonNull and would throw otherwise.
   */
  AppInfoData appInfo;
  State state = State.INIT;
  private boolean showAppListButton = false;
  /**
   * The listener lives only in this field, not in the bundle, so it stays null on any instance not
   * built by newInstance. It is handed as is to the error and ready children.
   */
  private ReadyAppInfoFragment.Listener listener = null;

  public static RemoteAppInfoFragment newInstance(
      final PackageInfo packageInfo,
      final boolean canShowAppListButton,
      final ReadyAppInfoFragment.Listener listener) {
    final RemoteAppInfoFragment fragment = new RemoteAppInfoFragment();
    final Bundle bundle = new Bundle();
    bundle.putParcelable("extra_package_info", packageInfo);
    bundle.putBoolean("can_show_app_list_button", canShowAppListButton);
    fragment.h(bundle);
    fragment.listener = listener;
    return fragment;
  }

  @Override
  public void b(final Bundle savedInstanceState) {
    super.b(savedInstanceState);
    final Bundle arguments = t();
    // Missing arguments or a missing PackageInfo fail fast here, so the later code can read
    // packageInfo.packageName without null checks.
    if (arguments == null) {
      throw new IllegalArgumentException("No arguments were provided to fragment");
    }
    final PackageInfo packageInfo = arguments.getParcelable("extra_package_info");
    if (packageInfo == null) {
      throw new IllegalArgumentException("No package-info was provided to fragment");
    }
    this.packageInfo = packageInfo;
    // A bundle without the flag means the button is not allowed.
    showAppListButton = arguments.getBoolean("can_show_app_list_button", false);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.app_info_container_fragment, container, false);
  }

  @Override
  public void m() {
    super.m();
    // Re-applies the current state on every call, so the matching child is shown again without
    // refetching.
    updateState();
  }

  /**
   * The state leaves INIT right after the fetch starts, so only the first call fetches. For
   * example, a first m() fetches and shows the loader; a second m() while LOADING finds the loader
   * already shown and does nothing.
   */
  final void updateState() {
    switch (state) {
      case INIT:
        fetchAppDetails();
        state = State.LOADING;
        showLoadingFragment();
        break;
      case ERROR:
        showErrorFragment();
        break;
      case READY:
        showReadyFragment();
        break;
      case LOADING:
        showLoadingFragment();
        break;
      default:
        break;
    }
  }

  @Override
  public String getFragmentTag() {
    return "RemoteAppInfoFragment";
  }

  @Override
  public StateBundle getAnalyticsEvent() {
    // Depends on b() having set packageInfo; called before that, it would throw
    // NullPointerException.
    return new AppInfoAnalyticsLogger.AppInfoEvents.Builder()
        .setPackageName(packageInfo.packageName)
        .build();
  }

  @Override
  public PackageInfo getPackageInfo() {
    return packageInfo;
  }

  private void showLoadingFragment() {
    // This guard, and the matching ones in the other show methods, keeps repeated updateState
    // calls from replacing a child of the same class with a fresh instance.
    if (isFragmentShown(LoadingAppInfoFragment.class)) {
      return;
    }
    final LoadingAppInfoFragment loader = LoadingAppInfoFragment.newInstance(packageInfo.packageName);
    showFragment(loader);
  }

  private void showErrorFragment() {
    if (isFragmentShown(ErrorAppInfoFragment.class)) {
      return;
    }
    final ErrorAppInfoFragment fragment =
        ErrorAppInfoFragment.newInstance(packageInfo, showAppListButton, listener);
    showFragment(fragment);
  }

  private void showReadyFragment() {
    if (isFragmentShown(ReadyAppInfoFragment.class)) {
      return;
    }
    final ReadyAppInfoFragment fragment =
        ReadyAppInfoFragment.newInstance(
            packageInfo, showAppListButton, Objects.requireNonNull(appInfo), listener);
    showFragment(fragment);
  }

  /**
   * Puts the fragment into remote_app_info_container under its own getFragmentTag value, through
   * the call chain on D().
   */
  private void showFragment(final BaseAppInfoFragment fragment) {
    D().a()
        .b(R.id.remote_app_info_container, fragment, fragment.getFragmentTag())
        .e();
  }

  /**
   * Keeps only the entries of D().h() that pass Fragment::H, then needs an exact class match, so a
   * subclass of cls does not count. Null entries are skipped.
   */
  private boolean isFragmentShown(Class<? extends Fragment> cls) {
    final Iterable<Fragment> fragments =
        Iterables.filter(D().h(), Fragment::H);

    return Iterables.any(fragments, fragment -> fragment != null && fragment.getClass().equals(cls));
  }

  /**
   * The request is keyed by package name and the context's locale and tagged "app_details". Its
   * result is delivered to an AppDetailsCallback built around this fragment.
   */
  private void fetchAppDetails() {
    Context context = x();
    // Fall back to the application context when the fragment is not attached.
    if (context == null) {
      context = this.context;
    }
    final String packageName = packageInfo.packageName;
    final Locale locale = LocaleUtils.getLocale(context);
    final AppDetailsRequest.Params params = new AppDetailsRequest.Params(packageName, locale);
    dataFetcher.get()
        .request(appDetailsProvider.get().createQuery(params))
        .tag("app_details")
        .caller(this)
        .build()
        .execute()
        .callback(new AppDetailsCallback(this));
  }
}
