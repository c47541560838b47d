/*
 * Bottom sheet that shows an app's size and version text from its fragment arguments and logs a
 * shown event each time it starts. newInstance packs the values and a FlowParams into the
 * arguments. onCreate builds the flow event logger from that FlowParams, onCreateView inflates the
 * layout and binds the text views, and onStart fills them and logs. The lifecycle order of
 * onCreate, onCreateView, then onStart is what lets onStart use both the logger and the views.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ViewDetailsBottomSheet extends BottomSheetDialogFragment implements InjectableComponent {
  public static String TAG = "ViewDetailsBottomSheetDialog";
  /**
   * Set in onCreate and null before it; onStart relies on onCreate having run.
   */
  private FlowEventLogger presenter;

  /**
   * A factory rather than a logger; each sheet makes its own logger from its FlowParams.
   */
  private final Provider<FlowEventLoggerProvider> presenterProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER_ID, this);

  /**
   * Argument bundle keys written by newInstance and read back in onCreate, showAppSize and
   * showAppVersion.
   */
  private static final String STUB_INFO = "stub_info";

  private static final String APP_SIZE = "app_size";

  private static final String APP_VERSION = "app_version";

  private static final String PKG_NAME = "pkg_name";

  private TextView sizeView;
  private TextView versionView;
  private ImageView iconView;

  /**
   * Use this instead of the no-arg constructor, because onCreate reads getArguments() without a
   * null check. Arguments are kept when the fragment is recreated, so the values return after a
   * configuration change.
   */
  public static ViewDetailsBottomSheet newInstance(
      String size, String version, String pkgName, FlowParams stubInfo) {
    ViewDetailsBottomSheet fragment = new ViewDetailsBottomSheet();
    Bundle args = new Bundle();
    args.putParcelable(STUB_INFO, stubInfo);
    args.putString(APP_SIZE, size);
    args.putString(APP_VERSION, version);
    args.putString(PKG_NAME, pkgName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    FlowParams stubInfo = args.getParcelable(STUB_INFO);
    this.presenter = presenterProvider.get().create(stubInfo);
  }

  @Override
  public void onStart() {
    super.onStart();
    showAppSize();
    showAppVersion();
    // Logged on every start, so returning to the sheet logs the event again.
    presenter.logFlowEvent(AppManagerEvents.UiEvents.productDetailsOnShown);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View bottomsheet =
        inflater.inflate(
            ResourceIds.LayoutRes.view_details_bottom_sheet_layout, container, false);
    iconView = bottomsheet.findViewById(ResourceIds.IdRes.product_details_pub_icon);
    versionView = bottomsheet.findViewById(ResourceIds.IdRes.product_details_version_details);
    sizeView = bottomsheet.findViewById(ResourceIds.IdRes.product_details_size_details);
    return bottomsheet;
  }

  private void showAppSize() {
    final Bundle args = this.getArguments();
    final String appSize = args.getString(APP_SIZE);
    // A null size leaves whatever text the layout defines; showAppVersion below handles a null
    // version the same way.
    if (appSize != null) {
      sizeView.setText(appSize);
    }
  }

  private void showAppVersion() {
    final Bundle args = this.getArguments();
    final String appVersion = args.getString(APP_VERSION);
    if (appVersion != null) {
      versionView.setText(appVersion);
    }
  }
}
