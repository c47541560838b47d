/*
 * Builds the dialog fragments used by the install and update flows, one factory method per dialog,
 * each gathering what the dialog shows and handing it to that fragment's newInstance. The app
 * context, the preloaded app registry, the release size formatter and the package state helper are
 * held as getLazy providers and read with get() inside the methods that need them. Methods that
 * look a package up among the preloaded apps throw a NullPointerException naming the package when
 * it is absent. The rest pass their arguments straight through.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Preconditions;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.landing.formatting.ReleaseSizeFormatter;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.util.PackageStateHelper;
import com.facebook.oxygen.appmanager.universalstub.StubPackageMappings;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

public class InstallDialogFactory {
  private final Provider<PreloadedAppManager> preloadedAppsProvider;
  private final Provider<Context> contextProvider;
  private final Provider<ReleaseSizeFormatter> dialogTextProvider;
  private final Provider<PackageStateHelper> installCheckProvider;
  /**
   * Child injection context wrapping the caller's; every provider below is bound to it.
   */
  private InjectionContext localContext;

  /**
   * Enters the given context's injector scope only for construction, and exitScope runs in finally
   * so the scope is left even if the constructor throws; the second argument is ignored.
   */
  public static final InstallDialogFactory create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new InstallDialogFactory(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallDialogFactory(InjectionContext injectionContext) {
    // Built before the providers because each getLazy call below is bound to this context.
    this.localContext = new InjectionContext(0, injectionContext);
    this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, localContext);
    this.preloadedAppsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, localContext);
    this.dialogTextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_SIZE_FORMATTER_ID, localContext);
    this.installCheckProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_STATE_HELPER_ID, localContext);
  }

  public InstallPermissionsFragment createInstallConfirmDialog(
      final String packageName,
      final UpdateInfo updateInfo,
      final ReleaseInfo releaseInfo,
      final boolean isUpdateRequest) {
    // getApp yields null for a package that is not a known preloaded app, and the check then
    // throws with the package in the message.
    PreloadedApp preloadedApp = preloadedAppsProvider.get().getApp(packageName);
    Preconditions.checkNotNull(
        preloadedApp, StringUtils.format("PreloadedApp is null for package: %s", packageName));

    // Update requests get the accept-and-update button label, and installs get accept-and-install.
    int primaryActionStringId =
        (isUpdateRequest) ? R.string.appmanager_install_accept_and_update
            : R.string.appmanager_install_accept_and_install;

    ImmutableSet<String> permissions;
    // Update info takes priority, and its tags are used as the permission list; without it,
    // release info must be non-null, so passing both as null throws here.
    if (updateInfo != null)
      permissions = updateInfo.getTags();
    else {
      Preconditions.checkNotNull(releaseInfo);
      permissions = releaseInfo.permissions;
    }

    // Either info may be null at this point; the formatter receives both along with the update
    // flag.
    String releaseSizeMessageStr = dialogTextProvider.get().formatSize(updateInfo, releaseInfo, isUpdateRequest);

    return InstallPermissionsFragment.newInstance(preloadedApp.iconResId, preloadedApp.nameResId,
        primaryActionStringId, releaseSizeMessageStr, permissions);
  }

  public InstallNotAvailableDialogFragment createDialogState() {
    return InstallNotAvailableDialogFragment.newInstance();
  }

  public RetryDialogFragment createRetryDialog(
      FlowParams flowParams,
      RetryDialogFragment.FailureDialogReason failureDialogReason,
      String downloadFailureCode) {
    return RetryDialogFragment.newInstance(flowParams, failureDialogReason, downloadFailureCode);
  }

  public CancelUpdateDialogFragment createCancelUpdateDialog(String packageName,
      FlowParams params) {
    String updateStr;
    // Checks the package from params, not the packageName argument: a missing package yields
    // "Install", an installed one "Update", and that word fills the title's format argument.
    if (installCheckProvider.get().isPackageMissing(params.getPackageName()))
      updateStr = "Install";
    else
      updateStr = "Update";

    String title = contextProvider.get().getResources().getString(
        R.string.appmanager_cancel_update_dialog_title, updateStr);
    // The message, unlike the title, is formatted with the packageName argument.
    String message = contextProvider.get().getResources().getString(
        R.string.appmanager_cancel_update_dialog_message, packageName);

    return CancelUpdateDialogFragment.newInstance(message, title, params);
  }

  public InstallEnableDialogFragment createOpenAppDialog(
      String packageName) {
    PreloadedApp preloadedApp =
        preloadedAppsProvider.get().getApp(packageName);

    Preconditions.checkNotNull(preloadedApp,
        StringUtils.format("PreloadedApp is null for package: %s", packageName));

    // For universal apps, the stub package name is swapped for its mapped app package before the
    // dialog is built; non-universal apps keep the name they were given.
    packageName =
        preloadedApp.universal ?
            StubPackageMappings.stubToAppPackage.get(packageName) : packageName;

    return InstallEnableDialogFragment.newInstance(
        packageName, preloadedApp.nameResId);
  }

  public UniversalUpgradeDialogFragment createInstallMessageDialog(
      String packageName,
      final UpdateInfo updateInfo,
      final ReleaseInfo releaseInfo,
      final boolean isUpdateRequest) {
    String releaseSizeMessageStr = dialogTextProvider.get().formatSize(updateInfo, releaseInfo, isUpdateRequest);
    return UniversalUpgradeDialogFragment.newInstance(packageName, releaseSizeMessageStr);
  }

  public CrossInstallDialogFragment createSimpleDialog(
      String title,
      String message) {
    return CrossInstallDialogFragment.newInstance(title, message);
  }

  public TryFacebookLiteDialogFragment createConfirmDialog(
      String packageName,
      boolean isRequiredInstall,
      FlowParams flowParams
  ) {
    return TryFacebookLiteDialogFragment.newInstance(packageName, isRequiredInstall, flowParams);
  }

  public ActionDialogFragment createNetworkDialog(
      final UpdateInfo updateInfo,
      final ReleaseInfo releaseInfo,
      FlowParams params) {

    String title;
    String cancel;
    String secondaryCta;
    String primaryCta;

    // The same isUpdate flag picks the update or install variant of all four strings and is also
    // passed to formatSize below.
    if (params.isUpdate()) {
      title = contextProvider.get().getResources().getString(R.string.network_update_dialog_title);
      cancel = contextProvider.get().getResources().getString(R.string.appmanager_update_use_network);
      secondaryCta = contextProvider.get().getResources().getString(R.string.appmanager_update_use_any_network);
      primaryCta = contextProvider.get().getResources().getString(R.string.appmanager_update_network_use_wifi_only);
    } else {
      title = contextProvider.get().getResources().getString(R.string.network_dialog_title);
      cancel = contextProvider.get().getResources().getString(R.string.appmanager_use_network);
      secondaryCta = contextProvider.get().getResources().getString(R.string.appmanager_use_any_network);
      primaryCta = contextProvider.get().getResources().getString(R.string.appmanager_network_use_wifi_only);
    }

    String releaseSizeMessageStr = dialogTextProvider.get().formatSize(updateInfo, releaseInfo, params.isUpdate());

    // Argument order matters: title, then cancel, secondary and primary labels, then the size
    // message.
    return ActionDialogFragment.newInstance(params, title,
        cancel,
        secondaryCta,
        primaryCta,
        releaseSizeMessageStr);
  }

  public NetworkFailureDialogFragment createNetworkFailureDialog(
      FlowParams params
  ) {
    String packageName = params.getPackageName();
    // The package comes from the flow params, so params must carry a known preloaded package or
    // the check below throws.
    PreloadedApp preloadedApp =
        preloadedAppsProvider.get().getApp(packageName);

    Preconditions.checkNotNull(preloadedApp,
        StringUtils.format("PreloadedApp is null for package: %s", packageName));

    return NetworkFailureDialogFragment.newInstance(params, preloadedApp.nameResId);
  }

  public LowStorageDialogFragment createStubInfoDialog(FlowParams params) {
    return LowStorageDialogFragment.newInstance(params);
  }
}
