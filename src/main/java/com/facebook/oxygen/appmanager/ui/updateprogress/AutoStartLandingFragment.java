/*
 * Shows a landing screen for an app that is being started automatically: a logo, a welcome title
 * built from the app's package name, a subtitle and a publisher icon. newInstance stores the
 * AppDetails and FlowParams in the fragment arguments, and onCreate reads them back and builds the
 * flow event logger. onCreateView then looks up the views, binds them and uses that logger to
 * record that the screen was shown. It depends on onCreate having set appDetails and eventLogger,
 * which the fragment lifecycle guarantees by running onCreate first.
 */
package com.facebook.oxygen.appmanager.ui.updateprogress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.R;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.base.Preconditions;

public class AutoStartLandingFragment extends InjectableFragment {
  private AppDetails appDetails;
  private FlowParams stubInfo;

  private ImageView logoView;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView publisherIconView;

  private FlowEventLogger eventLogger;
  private final Provider<FlowEventLoggerProvider> eventLoggerProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER,
              this);

  /**
   * The values go into the arguments Bundle rather than fields so they survive the framework
   * recreating the fragment.
   */
  public static AutoStartLandingFragment
      newInstance(FlowParams stubInfo, AppDetails appDetails) {
    AutoStartLandingFragment fragment = new AutoStartLandingFragment();

    Bundle args = new Bundle();
    args.putParcelable("app_details", appDetails);
    args.putParcelable("stub_info", stubInfo);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fragment created without arguments, rather than through newInstance, fails here with
    // NullPointerException.
    Bundle args = Preconditions.checkNotNull(getArguments());

    appDetails = AppDetails.fromBundle(args);
    // Null when the bundle has no "stub_info" entry; that value is passed unchanged to the logger
    // factory.
    stubInfo = args.getParcelable("stub_info");

    eventLogger = eventLoggerProvider.get().create(stubInfo);
  }

  @Override
  public View onCreateView(
      LayoutInflater layoutInflater,
      ViewGroup viewGroup,
      Bundle savedInstanceState) {

    View view = layoutInflater.inflate(
        R.layout.auto_start_landing_layout,
        viewGroup,
        false);

    logoView =
        (ImageView) findView(view, R.id.auto_landing_fb_logo);
    titleView =
        (TextView) findView(view, R.id.auto_landing_title_text);
    subtitleView =
        (TextView) findView(view, R.id.auto_landing_subtitle_text);
    publisherIconView =
        (ImageView) findView(view, R.id.auto_landing_pub_icon);

    bindAllViews();

    eventLogger.logFlowEvent(com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents.onAutostartLandingScreenShown);

    return view;
  }

  /**
   * bindLogo runs first so the 72 dp size chosen for com.facebook.lite is already set when
   * applyTextAndIconStyles scales the logo.
   */
  private void bindAllViews() {
    bindLogo();
    applyTextAndIconStyles();
    bindTitleText();
  }

  private void bindLogo() {
    Context context = getContext();
    // getContext returns null once the fragment is detached, and logoView is null if onCreateView
    // has not looked it up yet; either case skips the logo.
    if (context == null || logoView == null) {
      return;
    }

    // getIconResId is used as a drawable resource id.
    logoView.setImageDrawable(ContextCompat.getDrawable(context, appDetails.getIconResId()));

    if (appDetails.getInstallerPackage().equals("com.facebook.lite")) {
      ViewScaler.setImageSizeDp(context, logoView, 72, 72);
    }
  }

  /**
   * The subtitle and publisher icon are only scaled here; nothing in this class sets their
   * content.
   */
  private void applyTextAndIconStyles() {
    ViewScaler.scaleTextByAverage(getContext(), titleView);
    ViewScaler.scaleTextByAverage(getContext(), subtitleView);
    ViewScaler.scaleImageView(getContext(), logoView);
    ViewScaler.scaleImageView(getContext(), publisherIconView);
  }

  /**
   * The title's placeholder is filled with the package name itself, not a display label.
   */
  private void bindTitleText() {
    String titleMessage = StringFormatUtil.formatStrLocaleSafe(
        getString(R.string.stub_message_title_welcome_appname),
        appDetails.getPackageName()
    );

    titleView.setText(titleMessage);
  }
}
