/*
 * Shows the full-screen early-TOS page behind the TOS dialog. On creation it reads the app details
 * and flow id from its arguments, adds an EarlyTosDialogFragment to its child manager unless one
 * exists, and logs that the TOS was shown. Its view depends on the package. One package name gets
 * a second layout with a tinted logo and a top margin. Any other package uses the app's icon
 * resource as page and logo background.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.ResourceIds;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Fragment which follows with showing tos page.
 */
public class EarlyTosFragment extends InjectableFragment {

  private final Provider<EarlyTosController> controllerProvider = InjectorRegistry.getLazy(
      BindingIds.BindingKeys.EARLY_TOS_CONTROLLER, this);
  private String flowUuid;
  private AppDetails appDetails;

  /**
   * Uses the same argument keys and null checks as the dialog fragment, which receives both values
   * unchanged.
   */
  public static EarlyTosFragment newInstance(AppDetails details, String flowUuid) {
    Preconditions.checkNotNull(details, "App details is null");
    Preconditions.checkNotNull(flowUuid, "Flow uuid is null");
    EarlyTosFragment fragment = new EarlyTosFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable("app_details", details);
    arguments.putString("stub_flow_uuid", flowUuid);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appDetails =  AppDetails.fromBundle(requireArguments());
    // getFlowUuid also caches the value in the field, which logEvent reads below.
    String flowUuid = getFlowUuid();
    Preconditions.checkNotNull(appDetails, "App details is null");

    FragmentManager fragmentManager = getChildFragmentManager();
    // After recreation the child manager restores the existing dialog, so this tag lookup stops a
    // second one from being shown.
    if (fragmentManager.findFragmentByTag("EarlyTosDialogFragment") == null) {
      EarlyTosDialogFragment
          .newInstance(appDetails, flowUuid)
          .show(fragmentManager, "EarlyTosDialogFragment");
    }
    // The shown event is logged on every creation, recreation included.
    logEvent(AppManagerEvents.UiEvents.earlyTosShown);
  }

  /**
   * Reads the flow id from the arguments once and caches it. It throws if the arguments hold none.
   */
  private String getFlowUuid() {
    if (flowUuid == null) {
      flowUuid = requireArguments().getString("stub_flow_uuid");
    }
    Preconditions.checkNotNull(flowUuid, "Flow uuid is null");
    return flowUuid;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflateLayout(inflater, container);
    // A fragment without a context returns no view instead of setting up the logo.
    if (getContext() == null) {
      return null;
    }
    setupLogo(view);
    setupLogoPadding(view);
    return view;
  }

  private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
    View view;
    if ("com.facebook.katana".equals(appDetails.getPackageName())) {
      view = inflater.inflate(ResourceIds.LayoutRes.early_tos_login_layout_v2,
          container,
          false);
    } else {
      view = inflater.inflate(ResourceIds.LayoutRes.early_tos_login_layout,
          container,
          false);
      // For other packages, the app's icon resource is the page background.
      view.setBackgroundResource(appDetails.getIconResId());
    }
    return view;
  }

  private void setupLogo(View view) {
    Preconditions.checkNotNull(view);

    ImageView fbLogoImageView = (ImageView) findView(view, ResourceIds.IdRes.login_fb_logo);
    // The logo shows the app's icon resource, or, for the matching package, gets a color filter
    // instead. Either way ViewScaler then scales it.
    if (!"com.facebook.katana".equals(appDetails.getPackageName())) {
      fbLogoImageView.setBackgroundResource(appDetails.getIconResId());
    } else {
      fbLogoImageView.setColorFilter(ContextCompat.getColor(getContext(), ResourceIds.ColorRes.facebook_blue_60));
    }
    ViewScaler.scaleImageView(getContext(), fbLogoImageView);
  }

  private void setupLogoPadding(View view) {
    Preconditions.checkNotNull(view);

    // Only for that package, the top padding view is hidden. If its layout params support margins,
    // the logo gets a top margin from a dimension resource in its place.
    if ("com.facebook.katana".equals(appDetails.getPackageName())) {
      view.findViewById(ResourceIds.IdRes.logo_top_padding_view).setVisibility(View.GONE);

      ImageView fbLogoImageView = (ImageView) findView(view, ResourceIds.IdRes.login_fb_logo);
      if (fbLogoImageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        Resources resources = getContext().getResources();
        int marginTop = resources.getDimensionPixelOffset(ResourceIds.DimenRes.early_tos_logo_margin_top);
        ((ViewGroup.MarginLayoutParams) fbLogoImageView.getLayoutParams()).setMargins(0, marginTop, 0, 0);
        fbLogoImageView.requestLayout();
      }
    }
  }

  private void logEvent(EventType event) {
    controllerProvider.get().logEvent(event, ImmutableMap.of(), getContext(), appDetails, flowUuid);
  }
}
