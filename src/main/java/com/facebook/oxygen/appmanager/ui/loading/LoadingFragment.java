/*
 * Full-screen loading view for an app, built from an AppDetails parcelable. newInstance stores the
 * parcelable in the arguments, onCreate rebuilds it through AppDetails.fromBundle, and
 * onCreateView uses its resource ids for the background and logo before scaling the logo.
 * showLoading starts and reveals the dotted indicator found in onCreateView, so it may only be
 * called once the view exists.
 */
package com.facebook.oxygen.appmanager.ui.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.R;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;
import com.facebook.oxygen.appmanager.ui.views.DottedLoadingIndicator;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.base.Preconditions;

public class LoadingFragment extends InjectableFragment {

  public static LoadingFragment newInstance(AppDetails appDetails) {
    // Null is rejected here, and the result of fromBundle is checked again in onCreate.
    Preconditions.checkNotNull(appDetails, "App details is null");
    LoadingFragment fragment = new LoadingFragment();
    Bundle args = new Bundle();
    args.putParcelable("app_details", appDetails);
    fragment.setArguments(args);
    return fragment;
  }

  private AppDetails appDetails;
  private DottedLoadingIndicator loadingIndicator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appDetails = AppDetails.fromBundle(getArguments());
    Preconditions.checkNotNull(appDetails, "App details is null");
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    View layout = inflater.inflate(R.layout.loading_screen_layout, container, false);
    // Both the background and the logo come from AppDetails resource ids, so every app supplies
    // its own visuals.
    layout.setBackgroundResource(appDetails.getSummaryResId());

    ImageView logoView = (ImageView) findView(layout, R.id.login_fb_logo);
    logoView.setBackgroundResource(appDetails.getIconResId());

    // The logo is scaled after its background is set and before the layout is returned.
    ViewScaler.scaleImageView(getContext(), logoView);

    // Kept in a field so showLoading can reach the indicator later.
    loadingIndicator = (DottedLoadingIndicator) findView(layout, R.id.loading_indicator);
    return layout;
  }

  public void showLoading() {
    loadingIndicator.startLoading();
    loadingIndicator.setVisibility(View.VISIBLE);
  }
}
