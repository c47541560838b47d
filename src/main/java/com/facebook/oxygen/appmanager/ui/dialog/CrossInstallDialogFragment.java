/*
 * Builds a dialog fragment meant to offer installing one preloaded app alongside another, with
 * both package names passed through newInstance. onCreate binds the host activity as the
 * ToggleListener. onCreateView resolves both apps through the PreloadedAppManager, shows their
 * icons, records the unsupported pairing with the error logger and finishes the host activity.
 * Cancelling the dialog reports the toggle as off to the host, so onCreate must have run before
 * onCancel.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.dialog.listener.ToggleListener;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.google.common.base.Preconditions;

/**
 * Dialog for cross-installing one preloaded app from another one.
 * Cross install is not supported: creating the view logs a soft error and
 * finishes the activity.
 */
public class CrossInstallDialogFragment extends DispatchingFragment {





    /**
     * Used in onCreateView, where both package names must be known to the manager, because a null
     * app fails the not-null check there.
     */
    private final Provider<PreloadedAppManager> preloadedAppsManager =
      InjectorRegistry.getProvider(BindingKeys.PRELOADED_APP_MANAGER);
  private final Provider<ErrorLogger> logger =
        InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, this);

  /**
   * The host activity, cast once in onCreate; it stays null until then, and the not-null check in
   * onCancel guards that.
   */
  private ToggleListener callbacks;

  /**
   * Creates a new fragment for the given cross-install.
   * Both strings represent package names.
   *
   * @param mainPackage the package name of the main app.
   * @param crossInstallTarget the target app's package name.
   */
  public static CrossInstallDialogFragment newInstance(
      String mainPackage, String crossInstallTarget) {
    CrossInstallDialogFragment fragment = new CrossInstallDialogFragment();
    // Arguments survive fragment recreation, so both names are kept here under the keys that
    // onCreateView reads back.
    Bundle bundle = new Bundle();
    bundle.putString("main_package", mainPackage);
    bundle.putString("cross_install_target", crossInstallTarget);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(1, ResourceIds.StyleRes.Theme_Dialog);

    FragmentActivity activity = getActivity();
    // The host must implement ToggleListener; otherwise checkState throws IllegalStateException
    // here instead of a ClassCastException on the next line.
    Preconditions.checkState(activity instanceof ToggleListener);
    callbacks = (ToggleListener) activity;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
        /* resource */ ResourceIds.LayoutRes.cross_install_dialog, /* root */ container);

    ImageView mainAppIcon =
        (ImageView) rootView.findViewById(ResourceIds.IdRes.main_app_icon);
    ImageView crossInstallAppIcon =
        (ImageView) rootView.findViewById(ResourceIds.IdRes.cross_install_app_icon);

    TextView title = (TextView) rootView.findViewById(ResourceIds.IdRes.title);
    TextView message = (TextView) rootView.findViewById(ResourceIds.IdRes.message);

    GlyphButton installOneButton =
        (GlyphButton) rootView.findViewById(ResourceIds.IdRes.install_one_button);
    GlyphButton installBothButton =
        (GlyphButton) rootView.findViewById(ResourceIds.IdRes.install_both_button);

    // Arguments are required, and each package name must map to a known app; a missing entry
    // throws NullPointerException before any view is filled.
    Bundle arguments = Preconditions.checkNotNull(getArguments());
    PreloadedApp mainApp = Preconditions.checkNotNull(preloadedAppsManager.get()
        .getApp(arguments.getString("main_package")));
    PreloadedApp crossInstallApp = Preconditions.checkNotNull(preloadedAppsManager.get()
        .getApp(arguments.getString("cross_install_target")));
    // The display names are resolved from the apps' string resources only to build the log message
    // below.
    String mainAppName = getString(mainApp.nameResId);
    String crossInstallAppName = getString(crossInstallApp.nameResId);

    crossInstallAppIcon.setImageResource(crossInstallApp.iconResId);
    mainAppIcon.setImageResource(mainApp.iconResId);

    // The message names the target app first, then the host app; finishing the host activity right
    // after logging ends the flow.
    logger.get().logSoft("CrossInstallDialogFragment",
        "No support for " + crossInstallAppName + " cross install functionality from " + mainAppName);
    Preconditions.checkNotNull(getActivity()).finish();

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setCancelable(true);
    // Back press can cancel the dialog, but a touch outside it cannot.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    super.onCancel(dialogInterface);
    // A cancel is passed to the host as the toggle turned off; callbacks must have been set in
    // onCreate.
    Preconditions.checkNotNull(callbacks).onToggled(false);
  }
}
